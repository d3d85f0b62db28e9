package com.branerio.httpClient.util.trigger;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.conditions.BConditions;
import com.branerio.httpClient.util.BIHttpConsumer;
import com.branerio.httpClient.util.HttpConsumable;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * A simple consumer of HTTP response messages that is triggerable by {@link BFireOn} and filterable by {@link BConditions}
 */
@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "true"), @NiagaraProperty(name = "fireOn", type = "httpClient:FireOn", defaultValue = "BFireOn.DEFAULT"), @NiagaraProperty(name = "conditions", type = "BConditions", defaultValue = "new BConditions()"), @NiagaraProperty(name = "triggered", type = "boolean", defaultValue = "false")})
@NiagaraTopic(name = "trigger", eventType = "BString", flags = Flags.SUMMARY)
public class BResponseTrigger extends BComponent implements BIHttpConsumer {
  /*+
  @ $com.branerio.httpClient.util.trigger.BResponseTrigger(4097021244)1.0$ @*/


  ////////////////////////////////////////////////////////////////
  // Property "enabled"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code enabled} property.
   *
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   *
   * @see #enabled
   */
  public boolean getEnabled() {return getBoolean(enabled);}

  /**
   * Set the {@code enabled} property.
   *
   * @see #enabled
   */
  public void setEnabled(boolean v) {setBoolean(enabled, v, null);}


  ////////////////////////////////////////////////////////////////
  // Property "fireOn"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code fireOn} property.
   *
   * @see #getFireOn
   * @see #setFireOn
   */
  public static final Property fireOn = newProperty(0, BFireOn.DEFAULT, null);

  /**
   * Get the {@code fireOn} property.
   *
   * @see #fireOn
   */
  public BFireOn getFireOn() {return (BFireOn) get(fireOn);}

  /**
   * Set the {@code fireOn} property.
   *
   * @see #fireOn
   */
  public void setFireOn(BFireOn v) {set(fireOn, v, null);}


  ////////////////////////////////////////////////////////////////
  // Property "conditions"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code conditions} property.
   *
   * @see #getConditions
   * @see #setConditions
   */
  public static final Property conditions = newProperty(0, new BConditions(), null);

  /**
   * Get the {@code conditions} property.
   *
   * @see #conditions
   */
  public BConditions getConditions() {return (BConditions) get(conditions);}

  /**
   * Set the {@code conditions} property.
   *
   * @see #conditions
   */
  public void setConditions(BConditions v) {set(conditions, v, null);}


  ////////////////////////////////////////////////////////////////
  // Property "triggered"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code triggered} property.
   *
   * @see #getTriggered
   * @see #setTriggered
   */
  public static final Property triggered = newProperty(0, false, null);

  /**
   * Get the {@code triggered} property.
   *
   * @see #triggered
   */
  public boolean getTriggered() {return getBoolean(triggered);}

  /**
   * Set the {@code triggered} property.
   *
   * @see #triggered
   */
  public void setTriggered(boolean v) {setBoolean(triggered, v, null);}


  ////////////////////////////////////////////////////////////////
  // Topic "trigger"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code trigger} topic.
   *
   * @see #fireTrigger
   */
  public static final Topic trigger = newTopic(Flags.SUMMARY, null);

  /**
   * Fire an event for the {@code trigger} topic.
   *
   * @see #trigger
   */
  public void fireTrigger(BString event) {fire(trigger, event, null);}


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BResponseTrigger.class);


  /*+ ------------ END AUTOMATIC CODE ------------- +*/

  public boolean isParentLegal(BComponent parent) {
    // A trigger may only sit under an HTTP comm client, which is the source of the responses it
    // consumes.
    return parent instanceof BIHttpCommClient;
  }

  @Override
  public void consume(HttpConsumable consumable) {
    // Serialises consumers so shouldFire, triggered and lastResponseCode always see a consistent
    // previous code.
    synchronized (mutex) {
      // Stopped or disabled triggers and non-response consumables leave all state alone, including
      // lastResponseCode.
      if (isRunning() && getEnabled() && consumable instanceof HttpCommResponse) {
        HttpCommResponse response = (HttpCommResponse) consumable;
        boolean shouldFire = shouldFire(response);
        if (shouldFire) exec(response);
        // triggered mirrors only the latest response, so it drops back to false as soon as a
        // response does not fire.
        setTriggered(shouldFire);
        // Updated after the check so responseCodeChanged compares against the previous response.
        lastResponseCode = response.getResponseCode();
      }
    }
  }

  protected void exec(HttpCommResponse response) {
    // The event carries the response body as its string payload.
    fireTrigger(BString.make(response.getBody()));
  }


  private boolean shouldFire(HttpCommResponse response) {
    final int responseCode = response.getResponseCode();
    // Exactly one mode applies. With responseCodeChanged, the first response always fires because
    // the initial code is -1. on200 matches only code 200, while on2xx uses the response's own
    // success test.
    boolean responseCodeCheck = getFireOn().equals(BFireOn.always)
      || (getFireOn().equals(BFireOn.responseCodeChanged) && lastResponseCode != responseCode)
      || getFireOn().equals(BFireOn.on200) && responseCode == 200
      || getFireOn().equals(BFireOn.on2xx) && response.isSuccessResponse()
      || getFireOn().equals(BFireOn.non2xx) && !response.isSuccessResponse()
      || getFireOn().equals(BFireOn.unauthOrForbidden) && (responseCode == 401 || responseCode == 403);
    // Conditions are an extra filter; a response-code match alone is not enough to fire.
    return responseCodeCheck && (getConditions().accept(response));
  }

  public BIcon getIcon() {
    return BIcon.std("linkFrom.png");
  }

  private final Object mutex = new Object();
  // -1 means no response has been seen yet; no real HTTP status equals it.
  private int lastResponseCode = -1;
}
