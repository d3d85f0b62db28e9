package com.branerio.httpClient.util.trigger;

import com.tridium.sys.engine.EngineManager;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.util.Log;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.ICoalesceable;

/**
 * Response trigger that, on firing, queues a send on each target client and releases them one at a
 * time, spaced by delayBetweenEachRequest. The minimum facet on that property keeps the delay from
 * being negative.
 */
@NiagaraType
@NiagaraProperties({@NiagaraProperty(name = "targets", type = "httpClient:TargetClientList", defaultValue = "new BTargetClientList()"), @NiagaraProperty(name = "delayBetweenEachRequest", type = "baja:RelTime", defaultValue = "BRelTime.make(50)", facets = {@Facet(name = "BFacets.SHOW_MILLISECONDS", value = "BBoolean.TRUE"), @Facet(name = "BFacets.MIN", value = "BRelTime.DEFAULT")})})
public class BResponseChain extends BResponseTrigger {


  /*+
  @ $com.branerio.httpClient.util.trigger.BResponseChain(297111140)1.0$ @*/


  ////////////////////////////////////////////////////////////////
  // Property "targets"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code targets} property.
   *
   * @see #getTargets
   * @see #setTargets
   */
  public static final Property targets = newProperty(0, new BTargetClientList(), null);

  /**
   * Get the {@code targets} property.
   *
   * @see #targets
   */
  public BTargetClientList getTargets() {return (BTargetClientList) get(targets);}

  /**
   * Set the {@code targets} property.
   *
   * @see #targets
   */
  public void setTargets(BTargetClientList v) {set(targets, v, null);}


  ////////////////////////////////////////////////////////////////
  // Property "delayBetweenEachRequest"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code delayBetweenEachRequest} property.
   *
   * @see #getDelayBetweenEachRequest
   * @see #setDelayBetweenEachRequest
   */
  public static final Property delayBetweenEachRequest = newProperty(0, BRelTime.make(50L), BFacets.make(BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE), BFacets.make(BFacets.MIN, BRelTime.DEFAULT)));

  /**
   * Get the {@code delayBetweenEachRequest} property.
   *
   * @see #delayBetweenEachRequest
   */
  public BRelTime getDelayBetweenEachRequest() {return (BRelTime) get(delayBetweenEachRequest);}

  /**
   * Set the {@code delayBetweenEachRequest} property.
   *
   * @see #delayBetweenEachRequest
   */
  public void setDelayBetweenEachRequest(BRelTime v) {set(delayBetweenEachRequest, v, null);}


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() {return TYPE;}

  public static final Type TYPE = Sys.loadType(BResponseChain.class);

  private BAbsTime nextSend;
  private ChainThread chainThread;

  @Override
  public void started() {
    // The worker thread runs only inside a station; elsewhere, queued tasks are never sent.
    if (Sys.isStation()) {
      chainThread = new ChainThread();
      chainThread.start();
    }
  }

  @Override
  public void stopped() {
    if (Sys.isStation()) {
      if (chainThread != null && chainThread.isAlive()) {
        // Interrupting is the only way the worker leaves its loop.
        chainThread.interrupt();
      }
    }
  }

  @Override
  protected void exec(HttpCommResponse response) {
    super.exec(response);
    // A new trigger drops any sends still pending from the previous one, so each chain run starts
    // afresh.
    queue.clear();
    // The first send is held back by one full delay after the trigger.
    nextSend = BAbsTime.now().add(getDelayBetweenEachRequest());
    getTargets().toList().forEach(client -> {
      BComponent clientComp = client.asObject().asComponent();
      Log.logFine(Log.MAIN_LOGGER, () -> "Response Chain queueing send for client: " + clientComp.getName(), this);
      // Tasks for the same client component share a handle key, so a client listed twice is sent
      // only once per run.
      queue.enqueue(new ClientSendTask(client));
    });
  }

  public int queueSize() {
    return queue.size();
  }

  class ChainThread extends Thread {
    private ChainThread() {
      super("ResponseChain" + BResponseChain.this.getName());
    }

    /**
     * This is a simple thread that just pulls objects off of a queue.
     * Any type of object can be put on the queue, however, it currenly only handles things of ClientSendTask type
     * This thread blocks so needs to be interrupted in order to stop.
     */
    @Override
    public void run() {
      try {
        for (; ; ) {
          // The polling period sets the spacing resolution: the actual gap is at least the
          // configured delay and may be up to about two engine sleep periods longer.
          Thread.sleep(EngineManager.engineSleepPeriod * 2L);
          // nextSend stays null until the first exec, so the thread idles until a trigger fires.
          if (nextSend != null && BAbsTime.now().isAfter(nextSend)) {
            Object task = queue.dequeue();
            if (task instanceof BResponseChain.ClientSendTask) {
              // The next deadline is set before sending, so a slow send eats into the following
              // delay rather than adding to it.
              nextSend = BAbsTime.now().add(getDelayBetweenEachRequest());
              ((BResponseChain.ClientSendTask) task).run();
            }
          }
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored so the thread's interrupted state stays visible after run
        // ends.
        Thread.currentThread().interrupt();
      }
    }

  }

  static class ClientSendTask implements Runnable, ICoalesceable {
    private final BIHttpCommClient client;

    ClientSendTask(BIHttpCommClient client) {
      this.client = client;
    }

    @Override
    public void run() {
      Log.logFine(Log.MAIN_LOGGER, () -> "Request chain sending request for " + client.asObject().asComponent().getName(), this);
      client.send();
    }

    @Override
    public Object getCoalesceKey() {
      // The component handle is the coalesce key, so the task's identity is the client component.
      return client.asObject().asComponent().getHandle();
    }

    /**
     * This method is what prevents a flood of requests to the same device
     * Tasks with the same coalesce key are merged in the queue, keeping the newest one
     */
    @Override
    public ICoalesceable coalesce(ICoalesceable newObj) {
      // The incoming task simply replaces the queued one; both wrap the same client, so nothing is
      // lost.
      return newObj;
    }
  }


  /**
   * The queue to put the tasks on
   */
  private final CoalesceQueue queue = new CoalesceQueue();
}
