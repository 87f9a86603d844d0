/*
 * Runs a background polling loop over a sync local queue's connectors. Subclasses implement
 * processQueue, which makes one pass and returns the absolute time of the next wanted pass; run
 * sleeps until that time. start either wakes the existing thread or creates a minimum-priority
 * thread, and only when connectors exist. stop only clears the running flag, so the thread keeps
 * looping and disconnects every connector each pass instead of processing. On failure the loop
 * logs, reports a local sync error to the UI, disconnects, and backs off with a pause that grows
 * while the same exception repeats.
 */
package com.lorrenix.client.swing.sync;

import com.lorrenix.client.swing.LorreNix;
import com.lorrenix.client.swing.controller.TGTEventListener;
import com.lorrenix.core.domain.sync.SyncTransaction;
import com.lorrenix.core.sync.SubscriptionStatus;
import com.lorrenix.core.sync.SyncLocalQueue;
import com.lorrenix.core.sync.connector.IConnector;
import com.lorrenix.core.sync.message.SyncException;
import com.lorrenix.core.util.AbstractConfiguration;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractQueueHandler implements Runnable {

    private static final Log log = LogFactory.getLog(AbstractQueueHandler.class);
    /**
     * Backoff schedule: the first failure pauses 5 s and each repeat of the same exception text
     * adds 5 s. Growth stops once the pause reaches 60 s, giving 5, 10, 15 … 60, 60 s.
     */
    private static final long EXCEPTION_PAUSE_INIT = 5000;
    private static final long EXCEPTION_PAUSE_INCREMENT = 5000;
    private static final long EXCEPTION_PAUSE_LIMIT = 60000;
    /**
     * Shared with subclasses. While false, run disconnects all connectors every 10 s instead of
     * calling processQueue.
     */
    protected AtomicBoolean running = new AtomicBoolean(false);
    private String name;
    private Thread thread;
    protected SyncLocalQueue localQueue;

    public AbstractQueueHandler(String name, SyncLocalQueue localQueue) {
        super();
        this.name = name;

        this.localQueue = localQueue;

    }

    /**
     * False before the first successful start, and after the thread has ended.
     */
    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    public void start() {
        // A live thread is reused. notifyAll requires holding the thread object's monitor, which
        // the outer synchronized block provides.
        if (isAlive()) {
            running.set(true);
            synchronized (thread) {
                synchronized (this) {
                    thread.notifyAll();
                }
            }
        } else if (localQueue.getConnectors() != null && !localQueue.getConnectors().isEmpty()) {
            thread = new Thread(this, name);
            // we want not to slow down the GUI
            thread.setPriority(Thread.MIN_PRIORITY);
            running.set(true);
            thread.start();
        }
    }

    /**
     * The thread is not interrupted or ended. It keeps running and switches to disconnecting on
     * its next pass.
     */
    public void stop() {
        running.set(false);
    }

    /**
     *
     * @return true only if connected and there are no SYNC transactions waiting to be merged or sent.
     *
     * @param status
     */
    protected boolean isNothingToSyncWithMainServer(SubscriptionStatus status) {
        // quiet starts as the connection state. The outgoing SYNC list is queried only when no
        // incoming SYNC transaction waits to be merged.
        boolean quiet = status.isConnected();
        if (quiet) {
            quiet = false;
            List<SyncTransaction> incomingSync = localQueue.getIncomingToMerge("SYNC");
            if (incomingSync == null || incomingSync.isEmpty()) {
                List<SyncTransaction> outgoingSync = localQueue.getOutgoingTransactions("SYNC");
                    if (outgoingSync == null || outgoingSync.isEmpty()) {
                        quiet = true;
                    }
            }
        }
        return quiet;
    }
    /**
     * Must return an absolute epoch-millisecond time. run raises any value within 50 ms of now,
     * including past times, to now + 100 ms.
     */
    protected abstract long processQueue() throws SyncException;

    /**
     * The initial delay is 7 s for classes whose simple name starts with "Incoming" and 10 s
     * otherwise, so receiving begins about 3 s before sending.
     */
    public void run() {
        try {
            // initial delay before the first processing
            Thread.sleep(getClass().getSimpleName().startsWith("Incoming")?7000L:10000L);
        } catch (Exception ee) {
            // ignore
        }
        long nextReceive = 0;
        String exceptionLast = null;
        long exceptionPause = 0;
        while (true) {
            try {
                // The UI service's next allowed sync time is re-read every pass. Until the clock
                // reaches it, no processing happens and the loop just sleeps until then.
                nextReceive = LorreNix.getUIService().getNextAllowedSync();
                if (running.get() && localQueue.getUser() != null) {
                    if (System.currentTimeMillis() >= nextReceive) {
                        // While a merge holds the lock, the pass is skipped and retried 1 s later.
                        if (!localQueue.getMerging().isLocked()) {
                            nextReceive = processQueue();
                        } else {
                            nextReceive = System.currentTimeMillis() + 1000L;
                        }
                    }
                } else {
                    // Either the handler is stopped or no user is set on the queue. Connectors are
                    // dropped and the condition is checked again in 10 s.
                    disconnect();
                    nextReceive = System.currentTimeMillis() + 10000L;
                }
                // Any pass that gets this far clears the backoff, so the next failure starts again
                // at 5 s.
                exceptionLast = null;
                exceptionPause = 0L;
                try {
                    long cur = System.currentTimeMillis();
                    // Example: processQueue returns now + 20 ms, so 20 <= 50 and the sleep becomes
                    // 100 ms. This also keeps a past timestamp from giving Thread.sleep a negative
                    // value, which it rejects.
                    if (nextReceive - cur <= 50) {
                        if (AbstractConfiguration.DEVEL) {
                            log.info("Connectors requested processing too often: " + (nextReceive - cur));
                        }
                        nextReceive = cur + 100;
                    }
                    Thread.sleep(nextReceive - cur);
                } catch (InterruptedException ee) {
                    // ignore
                }
            } catch (Exception e) {
                log.error(e, e);
                LorreNix.getUIService().sendEvent(TGTEventListener.SYNC_LOCAL_ERROR, e);
                disconnect();
                // the same exception again makes the pause grow up to the limit
                if (exceptionLast != null && exceptionLast.equals(e.toString())) {
                    // The pause starts at 5000 and grows in steps of 5000, so it stops at exactly
                    // 60000.
                    if (exceptionPause < EXCEPTION_PAUSE_LIMIT) {
                        exceptionPause += EXCEPTION_PAUSE_INCREMENT;
                    }
                } else {
                    exceptionLast = e.toString();
                    exceptionPause = EXCEPTION_PAUSE_INIT;
                }
                try {
                    Thread.sleep(exceptionPause);
                } catch (InterruptedException ee) {
                    // ignore
                }
            }
        }
    }

    /**
     * Receivers on every connector are disconnected before any senders.
     */
    protected void disconnect() {
        disconnectReceiver();
        disconnectSender();
    }

    protected void disconnectReceiver() {
        for (IConnector con : localQueue.getConnectors()) {
            con.disconnectReceiver();
        }
    }

    protected void disconnectSender() {
        for (IConnector con : localQueue.getConnectors()) {
            con.disconnectSender();
        }
    }
}
