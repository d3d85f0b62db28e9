package com.branerio.httpClient.driver.poll;

import com.tridium.ndriver.poll.BINPollable;
import com.tridium.ndriver.poll.BNPollScheduler;
import com.branerio.httpClient.util.Log;

import java.util.logging.Level;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.util.BIPollable;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Scheduler to poll the Http points on the network.
 */
@NiagaraType
@NiagaraProperties({
  // Each rate overrides the inherited default and has a minimum of BRelTime.make(1), so a zero or
  // negative poll interval cannot be set.
  @NiagaraProperty (
    name = "fastRate",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(10)",
    facets = @Facet (
               name = "BFacets.MIN",
               value = "BRelTime.make(1)"
             ),
    override = true
  ),
  @NiagaraProperty (
    name = "normalRate",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(1)",
    facets = @Facet (
               name = "BFacets.MIN",
               value = "BRelTime.make(1)"
             ),
    override = true
  ),
  @NiagaraProperty (
    name = "slowRate",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(5)",
    facets = @Facet (
               name = "BFacets.MIN",
               value = "BRelTime.make(1)"
             ),
    override = true
  )
})
public class BHttpClientPollScheduler
  extends BNPollScheduler
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "fastRate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code fastRate} property.
   * instance of BRelTime
   * default {[BRelTime.makeSeconds (10) ]}
   * min: BRelTime.make (1)
   */
  public static final Property fastRate = newProperty(
    0, 
    BRelTime.makeSeconds(10),
    BFacets.make(BFacets.MIN, BRelTime.make(1L)));

  ////////////////////////////////////////////////////////////////
  // Property "normalRate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code normalRate} property.
   * instance of BRelTime
   * default {[BRelTime.makeMinutes (1)]}
   * min: BRelTime.make (1)
   */
  public static final Property normalRate = newProperty(
    0, 
    BRelTime.makeMinutes(1),
    BFacets.make(BFacets.MIN, BRelTime.make(1L)));

  ////////////////////////////////////////////////////////////////
  // Property "slowRate"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code slowRate} property.
   * instance of BRelTime
   * default {[BRelTime.makeMinutes (5) ]}
   * min: BRelTime.make (1)
   */
  public static final Property slowRate = newProperty(
    0, 
    BRelTime.makeMinutes(5),
    BFacets.make(BFacets.MIN, BRelTime.make(1L)));

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
   
  @Override
  public Type getType() 
  { 
    return TYPE; 
  }

  /**
   * This type.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientPollScheduler.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Polls the poll-able object but only if the network is enabled, up and not in fault.
   */
  @Override
  public void doPoll(BIPollable pollable) {
    // Do not poll if the network is disabled, down or in a fault condition
    boolean denyPoll = false;
    // Any failure while inspecting the parent, including a failed cast when the parent is not a
    // BDeviceNetwork, is treated as a reason to skip this poll rather than to fail it.
    try {
      BDeviceNetwork network = (BDeviceNetwork) this.getParent();
      denyPoll = (network.isDisabled() || network.isDown() || network.isFault());
    } catch (Exception e) { // It's only for a log. Nothing network specific to handle in case of error
      Log.logStack(Level.FINEST, Log.MAIN_LOGGER, "Poll denied", e, this);
      denyPoll = true;
    }
    // Skipping leaves the pollable subscribed, so it is polled again on the next cycle once the
    // network is enabled, up and clear of fault.
    if (denyPoll) { return; }

    // The base BIPollable type carries no doPoll of its own, so only BINPollable objects can be
    // polled; anything else is a configuration error and is raised to the caller.
    if (!(pollable instanceof BINPollable)) {
      throw new BajaRuntimeException(pollable.getClass().getName() + " must be a implement BINPollable");
    }
    final BINPollable proxy = (BINPollable) pollable;

    try {
      proxy.doPoll();
    } catch (NotRunningException nre) {
      // A component that is no longer running cannot be polled again, so it is dropped from the
      // schedule instead of failing on every cycle.
      unsubscribe(proxy);
    } catch (Exception e) {
      Log.logStack(Level.WARNING, Log.MAIN_LOGGER, "Polling Error", e, proxy);
      // Other failures are logged with the proxy as context and then rethrown, so the scheduler's
      // own error handling still sees them.
      throw e;
    }
  }

}
