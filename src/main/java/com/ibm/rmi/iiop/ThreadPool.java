package com.ibm.rmi.iiop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The worker threads that serve requests (daemon threads, made as needed).
 */
public class ThreadPool
{
    private final ExecutorService executor;

    public ThreadPool(final String name)
    {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count = 0;

            public synchronized Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, name + ":worker" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void startWorkerThread(WorkUnitImpl work)
    {
        executor.execute(work);
    }

    /** Stops taking work; waits up to <code>millis</code> for running work when asked. */
    public void shutdown(long millis)
    {
        executor.shutdown();
        try {
            if (millis > 0)
                executor.awaitTermination(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
