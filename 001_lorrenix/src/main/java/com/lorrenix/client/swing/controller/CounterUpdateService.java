/*
 * Merges bursts of counter recalculation requests into a few fetch rounds on one daemon worker
 * thread. ping() records the request time and, while the worker is waiting, wakes it. The worker
 * then calls service.fetchPendingCounters() until 200 ms pass with no new ping, and afterwards
 * fires fireCountersCalculated once if any fetch returned true. lastCounterCalcRequest, allowPing
 * and fetchedTimestamp are shared between the caller threads and the worker.
 */
package com.lorrenix.client.swing.controller;

import org.apache.commons.logging.LogFactory;

public class CounterUpdateService
{
    /**
     * Time of the latest ping in milliseconds; the grace loop measures quiet time from it.
     */
    private long lastCounterCalcRequest = 0;
    /**
     * Example: last ping at t=1000 and a check at t=1150 gives 150 < 200, so the worker polls
     * again; at t=1250 the gap is 250 and the round ends.
     */
    private final static int CALC_GRACE_TIMEOUT = 200;
    private UpdateThread thread = null;
    private UIService service = null;
    protected long fetchedTimestamp = 0;
    protected boolean allowPing = true;

    public CounterUpdateService(UIService uiservice)
    {
        service = uiservice;
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                boolean interrupted = false;
                // The worker holds this monitor for its whole life; wait() releases it, which is
                // the only time ping's synchronized notify can get in.
                synchronized (thread)
                {
                    while (!interrupted)
                    {
                        boolean calc = false;
                        try
                        {
                            // Pings are let through only around the wait. During fetching they
                            // just move lastCounterCalcRequest forward, and the grace loop picks
                            // that up.
                            allowPing = true;
                            thread.wait();
                            // Once fetching starts, ping stops entering the monitor, so callers
                            // are not blocked behind a fetch round that holds the lock.
                            allowPing = false;
                            if (service.fetchPendingCounters())
                            {
                                calc = true;
                            }
                            // Each pass fetches both before and after the 100 ms sleep, so a
                            // request that arrives during the sleep is still picked up in the same
                            // round.
                            while (System.currentTimeMillis() - lastCounterCalcRequest < CALC_GRACE_TIMEOUT)
                            {
                                if (service.fetchPendingCounters())
                                {
                                    calc = true;
                                }
                                Thread.sleep(100);
                                if (service.fetchPendingCounters())
                                {
                                    calc = true;
                                }
                            }
                        }
                        catch (InterruptedException e1)
                        {
                            // Only an interrupt during wait or sleep ends the worker loop; a
                            // RuntimeException just ends the current round.
                            interrupted = true;
                        }
                        catch (RuntimeException e1)
                        {
                            // A count asked for while the user logs out fails; the worker goes on.
                            LogFactory.getLog(CounterUpdateService.class).warn(e1);
                        }

                        // Listeners are told once per round, and only if at least one fetch
                        // returned true.
                        if (calc)
                        {
                            service.fireCountersCalculated();
                        }

                        // Runs after every round, failed ones included.
                        fetchedTimestamp = lastCounterCalcRequest;
                    }
                }
            }
        };

        // The field must be set before start(), because the runnable locks and waits on this same
        // thread object.
        thread = new UpdateThread(this, runnable);
        thread.start();
    }

    public void ping()
    {
        lastCounterCalcRequest = System.currentTimeMillis();
        if (allowPing)
        {
            synchronized (thread)
            {
                thread.notify();
            }
        }
    }

    private static final class UpdateThread extends Thread
    {
        public UpdateThread(CounterUpdateService service, Runnable runnable)
        {
            super(runnable, "Counter counter");
            // Daemon, so this worker never keeps the JVM alive on exit.
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }
    }
}
