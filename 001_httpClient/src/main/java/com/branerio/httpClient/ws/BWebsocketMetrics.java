/*
 * Collects websocket traffic and connection counters on a BMetrics component and shows them as
 * properties. Message traffic arrives through consume, which sorts each WsMessageEvent into a
 * sent, failed or received path. Connection, disconnect, queueing and error outcomes are reported
 * by callers through the public one-argument methods. Every update goes through the increment,
 * increase and calculateAverage helpers inherited from BMetrics. The property setters overwrite
 * values directly.
 */
package com.branerio.httpClient.ws;

import com.branerio.httpClient.util.BIHttpConsumer;
import com.branerio.httpClient.util.BMetrics;
import com.branerio.httpClient.util.HttpConsumable;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLong;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BMetrics implementation to record Websocket-specific metrics.
 */
@NiagaraType
@NiagaraProperties(
  {
      // Every counter and average below carries the same flags value, 73729, and starts at the
      // BLong or BDouble default.
      @NiagaraProperty(
          name = "connections",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "connectionsFailed",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "normalDisconnects",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "unexpectedDisconnects",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "messagesSentTotal",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "messagesFailed",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "incomingMessagesNotQueued",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "outgoingMessagesNotQueued",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "messagesReceivedTotal",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "errorsReceived",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "sentMessageBytes",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "sentMessageBytesAvg",
          type = "double",
          flags = 73729,
          defaultValue = "BDouble.DEFAULT",
          facets = {
              @Facet("createByteUnitFacet()"),
              @Facet("createPrecisionFacet(2)")
          }
      ),
      @NiagaraProperty(
          name = "receivedMessageBytes",
          type = "long",
          flags = 73729,
          defaultValue = "BLong.DEFAULT"
      ),
      @NiagaraProperty(
          name = "receivedMessageBytesAvg",
          type = "double",
          flags = 73729,
          defaultValue = "BDouble.DEFAULT",
          facets = {
              @Facet("createByteUnitFacet()"),
              @Facet("createPrecisionFacet(2)")
          }
      ),
  }
)
public class BWebsocketMetrics
    extends BMetrics
    implements BIHttpConsumer {

  //region Properties: connections
  public static final Property connections = newProperty(73729, BLong.DEFAULT, null);

  public long getConnections() {
    return getLong(connections);
  }

  // Overwrites the count outright, unlike the event methods further down, which only add to it
  // through the inherited helpers.
  public void setConnections(long v) {
    setLong(connections, v, null);
  }

  //endregion

  //region Properties: connectionsFailed
  public static final Property connectionsFailed = newProperty(73729, BLong.DEFAULT, null);

  public long getConnectionsFailed() {
    return getLong(connectionsFailed);
  }

  public void setConnectionsFailed(long v) {
    setLong(connectionsFailed, v, null);
  }

  //endregion

  //region Properties: normalDisconnects
  public static final Property normalDisconnects = newProperty(
      73729,
      BLong.DEFAULT,
      null
  );

  public long getNormalDisconnects() {
    return getLong(normalDisconnects);
  }

  public void setNormalDisconnects(long v) {
    setLong(normalDisconnects, v, null);
  }

  //endregion

  //region Properties: unexpectedDisconnects
  public static final Property unexpectedDisconnects = newProperty(
      73729,
      BLong.DEFAULT,
      null
  );

  public long getUnexpectedDisconnects() {
    return getLong(unexpectedDisconnects);
  }

  public void setUnexpectedDisconnects(long v) {
    setLong(unexpectedDisconnects, v, null);
  }

  //endregion

  //region Properties: messagesSentTotal
  public static final Property messagesSentTotal = newProperty(
      73729,
      BLong.DEFAULT,
      null
  );

  public long getMessagesSentTotal() {
    return getLong(messagesSentTotal);
  }

  public void setMessagesSentTotal(long v) {
    setLong(messagesSentTotal, v, null);
  }

  //endregion

  //region Properties: messagesFailed
  public static final Property messagesFailed = newProperty(73729, BLong.DEFAULT, null);

  public long getMessagesFailed() {
    return getLong(messagesFailed);
  }

  public void setMessagesFailed(long v) {
    setLong(messagesFailed, v, null);
  }

  //endregion

  //region Properties: incomingMessagesNotQueued
  public static final Property incomingMessagesNotQueued =
      newProperty(73729, BLong.DEFAULT, null);

  public long getIncomingMessagesNotQueued() {
    return getLong(incomingMessagesNotQueued);
  }

  public void setIncomingMessagesNotQueued(long v) {
    setLong(incomingMessagesNotQueued, v, null);
  }

  //endregion

  //region Properties: outgoingMessagesNotQueued
  public static final Property outgoingMessagesNotQueued =
      newProperty(73729, BLong.DEFAULT, null);

  public long getOutgoingMessagesNotQueued() {
    return getLong(outgoingMessagesNotQueued);
  }

  public void setOutgoingMessagesNotQueued(long v) {
    setLong(outgoingMessagesNotQueued, v, null);
  }

  //endregion

  //region Properties: messagesReceivedTotal
  public static final Property messagesReceivedTotal =
      newProperty(73729, BLong.DEFAULT, null);

  public long getMessagesReceivedTotal() {
    return getLong(messagesReceivedTotal);
  }

  public void setMessagesReceivedTotal(long v) {
    setLong(messagesReceivedTotal, v, null);
  }

  //endregion

  //region Properties: errorsReceived
  public static final Property errorsReceived = newProperty(73729, BLong.DEFAULT, null);

  public long getErrorsReceived() {
    return getLong(errorsReceived);
  }

  public void setErrorsReceived(long v) {
    setLong(errorsReceived, v, null);
  }

  //endregion

  //region Properties: sentMessageBytes
  public static final Property sentMessageBytes =
      newProperty(73729, BLong.DEFAULT, null);

  public long getSentMessageBytes() {
    return getLong(sentMessageBytes);
  }

  public void setSentMessageBytes(long v) {
    setLong(sentMessageBytes, v, null);
  }

  //endregion

  //region Properties: sentMessageBytesAvg
  public static final Property sentMessageBytesAvg = newProperty(
      73729,
      BDouble.DEFAULT,
      BFacets.make(createByteUnitFacet(), createPrecisionFacet(2))
  );

  // Not counted directly: messageSent refreshes it after each successful outbound message from the
  // sentMessageBytes total and the messagesSentTotal count.
  public double getSentMessageBytesAvg() {
    return getDouble(sentMessageBytesAvg);
  }

  public void setSentMessageBytesAvg(double v) {
    setDouble(sentMessageBytesAvg, v, null);
  }

  //endregion

  //region Properties: receivedMessageBytes
  public static final Property receivedMessageBytes =
      newProperty(73729, BLong.DEFAULT, null);

  public long getReceivedMessageBytes() {
    return getLong(receivedMessageBytes);
  }

  public void setReceivedMessageBytes(long v) {
    setLong(receivedMessageBytes, v, null);
  }

  //endregion

  //region Properties: receivedMessageBytesAvg
  public static final Property receivedMessageBytesAvg = newProperty(
      73729,
      BDouble.DEFAULT,
      BFacets.make(createByteUnitFacet(), createPrecisionFacet(2))
  );

  // Refreshed by messageReceived from receivedMessageBytes and messagesReceivedTotal, each time a
  // non-null inbound message is counted.
  public double getReceivedMessageBytesAvg() {
    return getDouble(receivedMessageBytesAvg);
  }

  public void setReceivedMessageBytesAvg(double v) {
    setDouble(receivedMessageBytesAvg, v, null);
  }

  //endregion

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BWebsocketMetrics.class);

  // Any consumable that is not a WsMessageEvent is ignored without touching a metric. Outbound
  // events split on isSuccess. Inbound events are counted without checking isSuccess.
  @Override
  public void consume(HttpConsumable consumable) {
    if (consumable instanceof WsMessageEvent) {
      WsMessageEvent messageEvent = (WsMessageEvent) consumable;
      if (messageEvent.isOutbound()) {
        if (messageEvent.isSuccess()) {
          // Sent size comes from the event's total length. Received size is recomputed from the
          // message text instead, so the two byte counters may measure different things.
          messageSent(messageEvent.getTotalLength());
        } else {
          // A failed outbound message adds nothing to the sent totals or the average, and it does
          // not update the last sent time.
          messageFailed();
        }
      } else {
        // Passes the message content string rather than a length. A null content is dropped inside
        // messageReceived.
        messageReceived(messageEvent.getMessageContent());
      }
    }
  }

  // true counts a successful connection and false counts a failed attempt. Each call adds exactly
  // one to one of the two counters.
  public void connectionResult(final boolean success) {
    incrementMetric(success ? connections : connectionsFailed);
  }

  // Splits disconnects by the caller's judgement. normal=true goes to normalDisconnects and
  // anything else goes to unexpectedDisconnects.
  public void disconnected(final boolean normal) {
    if (normal) {
      incrementMetric(normalDisconnects);
    } else {
      incrementMetric(unexpectedDisconnects);
    }
  }

  // The flag picks the queue direction: incoming=true counts a message dropped from the incoming
  // queue, and false counts one dropped from the outgoing queue.
  public void messageNotQueued(final boolean incoming) {
    incrementMetric(incoming ? incomingMessagesNotQueued : outgoingMessagesNotQueued);
  }

  // Takes no details about the error; each call adds one to errorsReceived.
  public void error() {
    incrementMetric(errorsReceived);
  }

  // Stamps the last sent time before counting. The count and byte total are raised before
  // calculateAverage runs, so the average includes this message. For example, after messages of
  // 100 and 300 bytes, the helper receives a total of 400 and a count of 2.
  private void messageSent(long messageBytesLength) {
    setLastSentTime(BAbsTime.now());
    incrementMetric(messagesSentTotal);
    increaseMetric(sentMessageBytes, messageBytesLength);
    calculateAverage(sentMessageBytesAvg, sentMessageBytes, messagesSentTotal);
  }

  // A null message is skipped entirely, so it changes neither the count nor the bytes. Size is the
  // UTF-8 byte length, not the character count: "héllo" has 5 characters but adds 6 bytes, because
  // é encodes as two bytes.
  private void messageReceived(String message) {
    if (message != null) {
      incrementMetric(messagesReceivedTotal);
      increaseMetric(receivedMessageBytes, message.getBytes(StandardCharsets.UTF_8).length);
      calculateAverage(receivedMessageBytesAvg, receivedMessageBytes, messagesReceivedTotal);
    }
  }

  // Only the failure counter moves; messagesSentTotal, sentMessageBytes and the average stay as
  // they were.
  private void messageFailed() {
    incrementMetric(messagesFailed);
  }
}
