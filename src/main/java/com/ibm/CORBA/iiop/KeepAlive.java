package com.ibm.CORBA.iiop;

/**
 * A non-daemon thread that keeps the JVM alive while objects are exported.
 */
public class KeepAlive extends Thread
{
    private boolean quit = false;

    public KeepAlive()
    {
        setDaemon(false);
        setName("ORB KeepAlive");
    }

    public synchronized void run()
    {
        while (!quit) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public synchronized void quit()
    {
        quit = true;
        notifyAll();
    }
}
