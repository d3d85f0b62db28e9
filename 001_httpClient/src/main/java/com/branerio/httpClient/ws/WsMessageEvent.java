package com.branerio.httpClient.ws;

import com.branerio.httpClient.util.HttpConsumable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * One websocket message, sent or received, as handed to the client's consumers.
 * <p>
 * An outbound event wraps the stream to send. The session appends each chunk it sends to the
 * event's record: the record keeps at most {@code maxRecordLength} bytes (it becomes the message
 * content), while the total length counts every byte appended. An outbound event is successful only
 * once {@link #succeeded()} has been called.
 * <p>
 * An inbound event holds the received text; it has no stream and always counts as successful.
 */
public final class WsMessageEvent implements HttpConsumable {

  /**
   * @param maxRecordLength the most bytes kept in the record
   * @param in              the message to send
   * @param length          the number of bytes in the stream
   */
  public static WsMessageEvent outbound(long maxRecordLength, InputStream in, long length) {
    // The limit is cast to int, so values above Integer.MAX_VALUE wrap. A limit of zero or below
    // records nothing, while totalLength still counts.
    return new WsMessageEvent(true, in, length, (int) maxRecordLength, null);
  }

  public static WsMessageEvent inbound(String message) {
    // An inbound event has no stream and an expected length of -1; its content is the given text.
    return new WsMessageEvent(false, null, -1L, 0, message);
  }

  private WsMessageEvent(boolean outbound, InputStream in, long expectedBytes, int maxRecordLength, String message) {
    this.outbound = outbound;
    this.inputStream = in;
    this.expectedOutgoingBytes = expectedBytes;
    this.maxRecordLength = maxRecordLength;
    this.message = message;
    this.success = !outbound;
  }

  public boolean isOutbound() {
    return outbound;
  }

  /**
   * @return the stream to send (outbound), or null (inbound)
   */
  public InputStream getInputStream() {
    return inputStream;
  }

  /**
   * @return the byte count the stream is expected to hold (-1 inbound)
   */
  public long getExpectedOutgoingBytes() {
    return expectedOutgoingBytes;
  }

  /**
   * Records a chunk that was sent: it counts towards the total length and is kept in the record
   * while the record is below its limit.
   */
  public synchronized void appendToMessageRecord(byte[] bytes) {
    // Every byte is counted, even past the limit. Example: with a limit of 10, chunks of 6 and 8
    // bytes give a 10-byte record and a total of 14.
    totalLength += bytes.length;
    int room = maxRecordLength - record.size();
    if (room > 0) {
      record.write(bytes, 0, Math.min(room, bytes.length));
    }
  }

  /**
   * @return the received text (inbound), or the recorded bytes as UTF-8 text (outbound; empty until
   * something is recorded)
   */
  public synchronized String getMessageContent() {
    // A record cut at the limit may end inside a multi-byte UTF-8 character, which decodes as a
    // replacement character.
    return outbound ? new String(record.toByteArray(), StandardCharsets.UTF_8) : message;
  }

  /**
   * @return the number of bytes recorded as sent, including those beyond the record limit (outbound)
   */
  public synchronized long getTotalLength() {
    return totalLength;
  }

  /**
   * Marks an outbound event as sent successfully.
   */
  public void succeeded() {
    success = true;
  }

  public boolean isSuccess() {
    return success;
  }

  private final boolean outbound;
  private final InputStream inputStream;
  private final long expectedOutgoingBytes;
  private final int maxRecordLength;
  private final String message;
  /**
   * The record and totalLength are guarded by this object's lock, so the content and the total are
   * read consistently.
   */
  private final ByteArrayOutputStream record = new ByteArrayOutputStream();
  private long totalLength;
  /**
   * This field is volatile because succeeded and isSuccess do not take the lock, yet the flag must
   * be visible across threads.
   */
  private volatile boolean success;
}
