package com.branerio.httpClient.ws;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * Configuration values for the websocket connection and its message queues.
 * <p>
 * <ul>
 * <li>Determines frame buffer size.</li>
 * <li>Determines the sizes of the incoming and outgoing message queues.</li>
 * </ul>
 */
@NiagaraType
@NiagaraProperties(
  {
      // The annotation block drives the generated property fields below, so a default, flag or
      // facet changed here must match the matching newProperty call or the slot sheet and the code
      // disagree.
      @NiagaraProperty(name = "outgoingMessageQueueSize", type = "int", defaultValue = "10",
          facets = {@Facet(name = "BFacets.MIN", value = "BInteger.make(0)")}),
      @NiagaraProperty(name = "incomingMessageQueueSize", type = "int", defaultValue = "10",
          facets = {@Facet(name = "BFacets.MIN", value = "BInteger.make(0)")}),
      @NiagaraProperty(
          name = "sleepMillisBetweenDequeues",
          type = "int",
          defaultValue = "50",
          flags = Flags.HIDDEN,
          facets = {
              @Facet(name = "BFacets.UNITS", value = "UnitDatabase.getUnit(\"millisecond\")"),
              @Facet(name = "BFacets.MIN", value = "BInteger.make(0)"),
              @Facet(name = "BFacets.MAX", value = "BInteger.make(4000)")
          }
      ),
      @NiagaraProperty(
          name = "connectionAttemptTimeout",
          type = "BRelTime",
          defaultValue = "BRelTime.make(3000)",
          facets = {
              @Facet(name = "BFacets.MIN", value = "BRelTime.make(1)"),
              @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "BBoolean.TRUE")
          }
      ),
      @NiagaraProperty(
          name = "sendMessageTimeout",
          type = "BRelTime",
          defaultValue = "BRelTime.make(3000)",
          facets = {
              @Facet(name = "BFacets.MIN", value = "BRelTime.make(1)"),
              @Facet(name = "BFacets.SHOW_MILLISECONDS", value = "BBoolean.TRUE")
          }
      ),
      @NiagaraProperty(name = "writeOnStart", type = "boolean", defaultValue = "true"),
      @NiagaraProperty(name = "writeOnEnabled", type = "boolean", defaultValue = "true"),
      @NiagaraProperty(name = "frameBufferSizeBytes", type = "int", defaultValue = "32768",
          facets = {@Facet(name = "BFacets.MIN", value = "1"), @Facet(name = "BFacets.MAX", value = "65536")}),
      @NiagaraProperty(name = "writeRawBytes", type = "boolean", defaultValue = "false")
  }
)
public class BWebsocketConfig
    extends BComponent {

  /*
   Property: outgoingMessageQueueSize This property holds the value for the max number of messages we are able to
   place in the network outgoing message queue
   */
  //region Properties: outgoingMessageQueueSize
  public static final Property outgoingMessageQueueSize = newProperty(0, 10, BFacets.make(BFacets.MIN, BInteger.make(0)));

  // Returns the configured outgoing queue capacity; the min facet of 0 allows a zero-size queue,
  // so callers must cope with a queue that accepts nothing.
  public int getOutgoingMessageQueueSize() {
    return getInt(outgoingMessageQueueSize);
  }

  // Facets only constrain editing in the property sheet, so a value set here in code is not
  // clamped to the min of 0.
  public void setOutgoingMessageQueueSize(int v) {
    setInt(outgoingMessageQueueSize, v, null);
  }

  //endregion

  /*
   Property: incomingMessageQueueSize This property holds the value for the max number of messages we are able to
   place in the network incoming message queue
   */
  //region Properties: incomingMessageQueueSize
  public static final Property incomingMessageQueueSize = newProperty(0, 10, BFacets.make(BFacets.MIN, BInteger.make(0)));

  // Returns the configured incoming queue capacity; like the outgoing size it may be 0, since only
  // a min facet of 0 is declared.
  public int getIncomingMessageQueueSize() {
    return getInt(incomingMessageQueueSize);
  }

  // Setting this in code bypasses the min facet, so a negative value is stored as given.
  public void setIncomingMessageQueueSize(int v) {
    setInt(incomingMessageQueueSize, v, null);
  }

  //endregion

  /*
   Property: sleepMillisBetweenDequeues
   This property holds the value for the number of milliseconds to sleep between queue taking items from the queue
   */
  //region Properties: sleepMillisBetweenDequeues
  public static final Property sleepMillisBetweenDequeues = newProperty(
      4,
      50,
      BFacets.make(
          BFacets.make(
              BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("millisecond")),
              BFacets.make(BFacets.MIN, BInteger.make(0))
          ),
          BFacets.make(BFacets.MAX, BInteger.make(4000))
      )
  );

  // Value is in milliseconds and the facets bound it to 0 through 4000; flag 4 is passed to
  // newProperty, unlike the other properties here, which pass 0.
  public int getSleepMillisBetweenDequeues() {
    return getInt(sleepMillisBetweenDequeues);
  }

  // The 0 to 4000 range comes from facets only, so values set from code are not checked against
  // it.
  public void setSleepMillisBetweenDequeues(int v) {
    setInt(sleepMillisBetweenDequeues, v, null);
  }

  //endregion

  /*
   Property: connectionAttemptTimeout
   This property holds the amount of time to wait before giving up on connection attempt
   */
  //region Properties: connectionAttemptTimeout
  public static final Property connectionAttemptTimeout =
      newProperty(
          0,
          BRelTime.make(3000L),
          BFacets.make(
              BFacets.make(BFacets.MIN, BRelTime.make(1L)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)
          )
      );

  // The default of BRelTime.make(3000L) is 3000 milliseconds, three seconds; the min facet keeps
  // sheet edits at 1 millisecond or more.
  public BRelTime getConnectionAttemptTimeout() {
    return (BRelTime) get(connectionAttemptTimeout);
  }

  // The value is stored as given; the 1 millisecond minimum is a facet, not a check made here.
  public void setConnectionAttemptTimeout(BRelTime v) {
    set(connectionAttemptTimeout, v, null);
  }

  //endregion

  /*
   Property: sendMessageTimeout
   This property holds the value for the amount of time to wait when an actor wants
   to put a message to the network outgoing queue
   */
  //region Properties: sendMessageTimeout
  public static final Property sendMessageTimeout =
      newProperty(
          0,
          BRelTime.make(3000L),
          BFacets.make(
              BFacets.make(BFacets.MIN, BRelTime.make(1L)), BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE)
          )
      );

  // Defaults to 3000 milliseconds like the connection timeout; the two are separate properties and
  // may be set independently.
  public BRelTime getSendMessageTimeout() {
    return (BRelTime) get(sendMessageTimeout);
  }

  // The value is stored as given; the 1 millisecond minimum is a facet, not a check made here.
  public void setSendMessageTimeout(BRelTime v) {
    set(sendMessageTimeout, v, null);
  }

  //endregion

  /*
   Property: writeOnStart This property holds a boolean value telling whether to write on start
   */
  //region Properties: writeOnStart
  public static final Property writeOnStart = newProperty(0, true, null);

  // Defaults to true, so a newly created config reports write on start unless changed.
  public boolean getWriteOnStart() {
    return getBoolean(writeOnStart);
  }

  public void setWriteOnStart(boolean v) {
    setBoolean(writeOnStart, v, null);
  }

  //endregion

  /*
   Property: writeOnEnabled This property holds a boolean value telling whether to write on enabled
   */
  //region Properties: writeOnEnabled
  public static final Property writeOnEnabled = newProperty(0, true, null);

  // Defaults to true, so a newly created config reports write on enabled unless changed.
  public boolean getWriteOnEnabled() {
    return getBoolean(writeOnEnabled);
  }

  public void setWriteOnEnabled(boolean v) {
    setBoolean(writeOnEnabled, v, null);
  }

  //endregion

  /*
   Property: frameBufferSizeBytes
   This property holds an integer value for the websocket engine frame buffer length
   */
  //region Properties: frameBufferSizeBytes
  public static final Property frameBufferSizeBytes =
      newProperty(0, 32768, BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 65536)));

  // Defaults to 32768 bytes, half the 65536 maximum allowed by the facets; the minimum is 1 byte.
  public int getFrameBufferSizeBytes() {
    return getInt(frameBufferSizeBytes);
  }

  // The 1 to 65536 range is enforced only through facets, so code can store a value outside it.
  public void setFrameBufferSizeBytes(int v) {
    setInt(frameBufferSizeBytes, v, null);
  }

  //endregion

  /*
   Property: writeRawBytes This property holds the value whether messages are written as raw bytes
   */
  //region Properties: writeRawBytes
  public static final Property writeRawBytes = newProperty(0, false, null);

  // Defaults to false, so messages are not written as raw bytes unless this is turned on.
  public boolean getWriteRawBytes() {
    return getBoolean(writeRawBytes);
  }

  public void setWriteRawBytes(boolean v) {
    setBoolean(writeRawBytes, v, null);
  }

  //endregion

  @Override
  public Type getType() {
    // Returns the TYPE loaded from this class so the framework can resolve the component's slots.
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BWebsocketConfig.class);

}
