/*
 * Runs work for the module on one lazily created, fixed-size thread pool that the whole process
 * shares through a singleton: post queues Baja action invocations, and the submit overloads queue
 * callables and runnables. Every entry point goes through getPool. Under one lock, getPool builds
 * the executor on first use and applies any size stored by setMaxThreadPoolSize since the previous
 * call. When FINE logging is on, it also logs pool statistics at most once every five minutes.
 * shutdown stops the current pool and clears it, so the next call builds a fresh one.
 */
package com.branerio.httpClient.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Wrapper class for a module scoped ThreadPool.
 */
public class ModuleThreadPool {
    private static final String THREAD_COUNT_PROPERTY = "com.tridium.moduleThreadPool.threads.default";

    private static final String MAX_THREADS_PROPERTY = "com.tridium.moduleThreadPool.threads.max";

    /**
     * The default number of threads to use. Can be set using
     * the {@value #THREAD_COUNT_PROPERTY} system property.
     */
    private static final int DEFAULT_THREAD_COUNT = System.getProperty(THREAD_COUNT_PROPERTY) != null ?
            Integer.parseInt(System.getProperty(THREAD_COUNT_PROPERTY)) : 10;

    /**
     * The maximum number of threads to use. Can be set using
     * the {@value #MAX_THREADS_PROPERTY} system property.
     */
    private static final int MAX_ALLOWED_THREADS = System.getProperty(MAX_THREADS_PROPERTY) != null ?
            Integer.parseInt(System.getProperty(MAX_THREADS_PROPERTY)) : 500;

    /**
     * Declared after DEFAULT_THREAD_COUNT so that threadPoolSize starts with the parsed value;
     * that constant is computed at run time, so if it were declared above this line the instance
     * would see 0.
     */
    private static final ModuleThreadPool INSTANCE = new ModuleThreadPool();
    private static final Logger LOG = Logger.getLogger("baja");
    /**
     * Read and written only in dumpDebug, which runs inside getPool's synchronized block.
     */
    private static BAbsTime lastDebugDump = BAbsTime.DEFAULT;

    /**
     * Guards creating, resizing and clearing executorService, for both getPool and the static
     * shutdown.
     */
    private final Object sync = new Object();
    private final String moduleName = "httpClient";
    /**
     * Never reset, so threads of a pool rebuilt after shutdown continue the numbering, e.g.
     * httpClient-MTP-10 after 0 to 9.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(0);
    /**
     * Null until the first getPool call and again after shutdown.
     */
    private ThreadPoolExecutor executorService;
    /**
     * Written outside the lock, so getPool applies a new size on its next call rather than at
     * once; volatile, so every thread sees the new size.
     */
    private volatile Integer threadPoolSize = DEFAULT_THREAD_COUNT;

    private ModuleThreadPool() {}

    public static ModuleThreadPool getInstance() {
        return INSTANCE;
    }

    /**
     * The invocation is only queued and null is always returned, so callers get no handle to its
     * completion or failure.
     */
    public IFuture post(BComponent instance, Action action, BValue argument, Context cx) {
       getPool().execute(new Invocation(instance, action, argument, cx));

        return null;
    }

    public <T> Future<T> submit(Callable<T> callable) {
        return getPool().submit(callable);
    }

    public Future<?> submit(Runnable runnable) {
        return getPool().submit(runnable);
    }

    /**
     * Accepts 1 to MAX_ALLOWED_THREADS (500 unless overridden), so with the defaults 0 and 501
     * both throw.
     */
    public void setMaxThreadPoolSize(int maxThreadPoolSize) {
        if (maxThreadPoolSize < 1) {
            throw new IllegalArgumentException("Positive value required for thread pool size");
        }
        if (maxThreadPoolSize > MAX_ALLOWED_THREADS) {
            throw new IllegalArgumentException("Maximum module thread pool size is " + MAX_ALLOWED_THREADS);
        }

        this.threadPoolSize = maxThreadPoolSize;
    }

    private ExecutorService getPool() {
        synchronized (sync) {
            if (this.executorService == null) {
                this.executorService = createExecutor();
            } else if (this.executorService.getMaximumPoolSize() != this.threadPoolSize) {
                // Runs only when the stored size differs from the live maximum, so repeated calls
                // with an unchanged size do no resizing.
                changePoolSize();
            }

            // Called after creation, so the first call can already report the new pool.
            dumpDebug();

            return executorService;
        }
    }

    private ThreadPoolExecutor createExecutor() {
        // Registered each time a pool is built, including rebuilds after shutdown; the hook reads
        // the field at exit, so it stops whichever pool is current then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (executorService != null) {
                executorService.shutdown();
            }
        }));

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Module Thread Pool created for module: " + this.moduleName);
        }

        // Core and maximum both equal threadPoolSize and the queue is unbounded, so tasks beyond
        // that many wait instead of adding threads.
        return (ThreadPoolExecutor) Executors.newFixedThreadPool(threadPoolSize, (Runnable r)
                -> new Thread(r,this.moduleName + "-MTP-" + threadNumber.getAndIncrement()));
    }

    /**
     * Core size is set first. When shrinking, setting the maximum below the current core size
     * throws IllegalArgumentException; when growing, a core size above the current maximum throws,
     * so the maximum is raised before.
     */
    private void changePoolSize() {
        // Growing 10 to 20 raises the maximum to 20 here before core becomes 20; shrinking 20 to 5
        // skips this and lowers core to 5 before the maximum.
        if (threadPoolSize > executorService.getMaximumPoolSize()) {
            executorService.setMaximumPoolSize(threadPoolSize);
        }
        executorService.setCorePoolSize(threadPoolSize);
        executorService.setMaximumPoolSize(threadPoolSize);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(String.format("Module Thread Pool size changed to: %s, for module: %s",
                    this.threadPoolSize, this.moduleName));
        }

    }

    /**
     * Previously queued tasks still run, but the pool takes no new ones.
     */
    public static void shutdown() {
        synchronized (INSTANCE.sync) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Shutting down Module Thread Pool for module: " + INSTANCE.moduleName);
            }
            ExecutorService executorService = INSTANCE.executorService;
            if (executorService != null) {
                executorService.shutdown();
                // Clearing the field makes the next getPool build a new pool rather than hand out
                // a stopped one.
                INSTANCE.executorService = null;
            }
        }
    }

    private static void dumpDebug() {
        if (LOG.isLoggable(Level.FINE) &&
                lastDebugDump.isBefore(BAbsTime.now().subtract(BRelTime.makeMinutes(5)))) {
            if (INSTANCE.executorService != null) {
                LOG.fine(String.format("Module Thread Pool [%s], size [%s], max [%s], largest [%s], active [%s]",
                        INSTANCE.moduleName,
                        INSTANCE.executorService.getPoolSize(),
                        INSTANCE.executorService.getMaximumPoolSize(),
                        INSTANCE.executorService.getLargestPoolSize(),
                        INSTANCE.executorService.getActiveCount()));
            }
            // Updated even when no pool exists, so the five-minute wait restarts either way.
            lastDebugDump = BAbsTime.now();
        }
    }
}
