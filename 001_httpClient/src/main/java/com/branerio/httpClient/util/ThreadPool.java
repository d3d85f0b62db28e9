/*
 * Runs component action invocations on a shared fixed-size thread pool that is created on first
 * use and sized from the HTTP client service setting. post hands each Invocation to the pool, and
 * shutdown stops the pool and clears the static reference, so the next post builds a fresh pool.
 */
package com.branerio.httpClient.util;

import com.branerio.httpClient.BHttpClientService;
import com.branerio.httpClient.datatypes.exception.HttpClientException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class ThreadPool{
    private ThreadPool(){}

    private static final ThreadPool INSTANCE=new ThreadPool();

    public static ThreadPool getInstance(){
        return INSTANCE;
    }

    private static final Object SYNC=new Object();
    private static final int DEFAULT_THREAD_COUNT=10;

    private static ExecutorService executorService;

    /**
     * The pool is created under SYNC, so concurrent first callers share one executor; if the
     * service lookup throws HttpClientException, the size stays at 10.
     */
    private ExecutorService getPool() {
        synchronized(SYNC) {
            if(executorService == null) {
                int threadCountSetting = DEFAULT_THREAD_COUNT; // default to 10 if can't access service
                try {
                    BHttpClientService service = BHttpClientService.getServiceInstance();
                    threadCountSetting = service.getThreadPoolSize();
                }catch(HttpClientException e) {
                    Log.logFine(Log.MAIN_LOGGER, "Defaulting httpClient threadPool size to " + threadCountSetting, null);
                }
                final int threadCount = threadCountSetting;
                executorService = AccessController.doPrivileged((PrivilegedAction<ExecutorService>) () -> {
                    // Each pool creation registers another shutdown hook, which calls shutdown
                    // when the JVM exits.
                    Runtime.getRuntime().addShutdownHook(new Thread(ThreadPool::shutdown));
                    return Executors.newFixedThreadPool(threadCount);
                });
            }
            return executorService;
        }
    }

    public static IFuture post(BComponent instance,Action action,BValue argument,Context cx){
        // The invocation runs asynchronously on a pool thread, and the method returns null without
        // waiting for it.
        getInstance().getPool().execute(new Invocation(instance,action,argument,cx));
        return null;
    }

    public static void shutdown(){
        synchronized(SYNC) {
            if(executorService != null) {
                // shutdown lets invocations already queued finish but accepts no new ones.
                executorService.shutdown();
                executorService = null;
            }
        }
    }
}
