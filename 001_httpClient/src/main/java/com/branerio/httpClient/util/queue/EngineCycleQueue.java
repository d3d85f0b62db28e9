/*
 * Buffers messages in a bounded queue and hands them to a consumer on a background thread, at most
 * one per engine cycle. performEnqueue adds a message and starts the emptier thread when none is
 * running. The emptier compares the engine's cycle counter with the cycle of its last dequeue,
 * polls, passes the message to the consumer and sleeps between iterations. setMaxQueueSize swaps
 * in a new queue of the new capacity, and stop ends the emptier. The queue is created lazily by
 * getQueue, and QUEUE_SYNC is static, so all instances share that one lock.
 */
package com.branerio.httpClient.util.queue;

import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineManager;
import com.branerio.httpClient.util.ILoggable;
import com.branerio.httpClient.util.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.util.QueueFullException;

public class EngineCycleQueue<T> implements ILoggable {
    @Override
    public String identifierForLogs() {
        return "queue@"+queueId;
    }

    public EngineCycleQueue(String queueId,
                            Consumer<T> messageConsumer,
                            long sleepBetweenDequeues,
                            int maxQueueSize) {
        this.queueId=queueId;
        this.messageConsumer = messageConsumer;
        this.sleepBetweenDequeues=sleepBetweenDequeues;
        this.maxQueueSize=maxQueueSize;
    }

    /**
     * Takes effect at the emptier's next sleep, and the value is read as milliseconds by
     * Thread.sleep.
     */
    public void setSleepBetweenDequeues(int sleepBetweenDequeues) {
        this.sleepBetweenDequeues = sleepBetweenDequeues;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        synchronized(QUEUE_SYNC) {
            if(maxQueueSize!=this.maxQueueSize) {
                this.maxQueueSize = maxQueueSize;
                LinkedBlockingQueue<T> oldQueue = queue;
                // The emptier fetches the queue through getQueue on each poll, so it moves to the
                // new queue on its next iteration.
                queue = new LinkedBlockingQueue<>(this.maxQueueSize);
                if(oldQueue!=null) {
                    // Moves at most the new capacity, oldest first, and discards the rest; for
                    // example, 8 queued messages with a new maximum of 5 moves the 5 oldest and
                    // drops 3 with a warning.
                    oldQueue.drainTo(queue, maxQueueSize);
                    // warn on dropping
                    if(!oldQueue.isEmpty()) {
                        Log.logWarning(log, () -> String.format("Queue dropping %s messages as max size reduced",
                            oldQueue.size()), this);
                        oldQueue.clear();
                    }
                }
            }
        }
    }

    public void stop() {
        // The interrupt wakes the emptier from poll() or sleep, and the stopping flag keeps its
        // exit from being logged as a warning.
        stopping=true;
        try  {
            if(thread!=null) {
                thread.interrupt();
            }
        } catch(Exception e)  {
            log.log(Level.FINE,
                String.format("Stopping Queue, %s items discarded",getQueue().size()),
                e);
        }
    }

    private final String queueId;
    private final Consumer<T> messageConsumer;
    private long sleepBetweenDequeues;
    private int maxQueueSize;
    /**
     * Set by stop; the emptier checks it before each iteration and when deciding whether to log an
     * interrupt.
     */
    private boolean stopping;

    private static final Object QUEUE_SYNC = new Object();
    private static final Logger log = Log.child("messageQueue");

    private LinkedBlockingQueue<T> getQueue() {
        synchronized(QUEUE_SYNC) {
            if(queue == null) {
                queue = new LinkedBlockingQueue<>(maxQueueSize);
            }
            return queue;
        }
    }

    /**
     * Get the number of records in the queue
     * @return number of records in the queue
     */
    public int size() {
        return getQueue().size();
    }

    private Thread thread;
    private LinkedBlockingQueue<T> queue;

    public synchronized void performEnqueue(T message) {
        Log.logFine(log, () -> "enqueueing: " + message, this);
            // offer does not block: when the queue already holds maxQueueSize messages, the
            // message is rejected and QueueFullException reaches the caller.
            if(!getQueue().offer(message)) {
                throw new QueueFullException();
            }
            // The emptier thread is created lazily and recreated after it ends, for example after
            // an exception; enqueues are synchronized so only one emptier is started.
            if(thread==null||thread.getState()== Thread.State.TERMINATED)
                thread=getThread();
            if(thread.getState()== Thread.State.NEW) {
                Log.logFine(log, "Starting emptier thread", this);
                thread.start();
            }
    }

    private Thread getThread() {
        return new Thread(emptier,log.getName());
    }

    private static int getCurrentCycles() {
        // Reads the engine's running cycle count, with the lookup done inside doPrivileged so it
        // runs with this code's own permissions.
        return AccessController.doPrivileged((PrivilegedAction<EngineManager>)Nre::getEngineManager).getCycles();
    }

    private final Runnable emptier = new Runnable() {
        @Override
        public void run() {
            Log.logFine(log,"init emptier", EngineCycleQueue.this);
            try {
                // Because lastCycle starts at the current count, the first dequeue waits until the
                // engine completes another cycle.
                int lastCycle=getCurrentCycles();
                Log.logFine(log,"lastCycle:"+lastCycle, EngineCycleQueue.this);
                while (!stopping) {
                    int currentCycle= getCurrentCycles();
                    final int logLastCycle=lastCycle;
                    Log.logFinest(log,
                        () -> String.format("CUR:%s LAST:%s >? %s", currentCycle,logLastCycle,currentCycle>logLastCycle), EngineCycleQueue.this);
                    // For example, with lastCycle 7 and current 7, the loop logs a wait and
                    // sleeps; at current 8 it polls, consumes one message and sets lastCycle to 8
                    // or later, so at most one message is consumed per cycle.
                    if(currentCycle > lastCycle) {
                        // wait for another, on the current queue: setMaxQueueSize may replace it
                        T next= getQueue().poll(1, TimeUnit.SECONDS);
                        if (next == null) {
                            // On a one-second poll timeout, the loop restarts without sleeping and
                            // reads the cycle again.
                            continue;
                        }
                        // The cycle is read again after poll(), because waiting may span many
                        // cycles.
                        lastCycle = getCurrentCycles();
                        // log next record dequeue
                        Log.logFine(log, () -> currentCycle + " De-queueing: " + next, EngineCycleQueue.this);
                        // An exception from the consumer ends this thread through the outer catch,
                        // leaving the remaining messages queued until the next enqueue starts a
                        // new emptier.
                        messageConsumer.accept(next);
                    } else {
                        Log.logFinest(log,
                            () -> String.format("waitingForNextCycle: %s/%s", logLastCycle,currentCycle),
                            EngineCycleQueue.this);
                    }
                    try {
                        Thread.sleep(sleepBetweenDequeues);
                    } catch (InterruptedException e) {
                        Log.logStack(Level.FINE, log, "Sleep interrupted", e, EngineCycleQueue.this);
                        // Rethrowing leaves the loop, and the outer catch logs it as a warning
                        // only when stop was not called.
                        throw e;
                    }
                    Log.logFine(log, () -> "queueSize:" + getQueue().size(), EngineCycleQueue.this);
                }
            } catch (InterruptedException ie){
                if (!stopping) // don't log message if we told thread to stop
                    Log.logStack(Level.WARNING, log, "IException whilst emptying ", ie, EngineCycleQueue.this);
            } catch (Exception e) {
                Log.logStack(Level.WARNING, log, "Exception whilst emptying ", e, EngineCycleQueue.this);
            } finally {
                Log.logFine(log, "Finished emptying queue", EngineCycleQueue.this);
            }
        }
    };
}
