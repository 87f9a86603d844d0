/*
 * Runs queued jobs on a single background thread at minimum priority, which starts in the
 * constructor. add puts a job on a concurrent queue; while the queue is empty the thread sleeps in
 * 100 ms steps. It then runs the queued jobs in order, logs any RuntimeException and carries on,
 * and removes the jobs it ran. stop sets a volatile flag that the loop checks, and an interrupt
 * during sleep sets the same flag.
 */
package com.lorrenix.client.swing.controller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A small worker that runs queued jobs after UI service calls
 * on a low-priority background thread.
 */
public class UIPostWorker {

    private static final Log log = LogFactory.getLog(UIPostWorker.class);
    private Thread postWorker;
    private Queue<UIServiceJob> jobqueue = new ConcurrentLinkedQueue<UIServiceJob>();
    private volatile boolean stopRequest = false;

    public UIPostWorker() {

        postWorker = new Thread(new Runnable() {
            public void run() {
                List<UIServiceJob> finished = new ArrayList<UIServiceJob>();
                while (!stopRequest) {
                    while (jobqueue.isEmpty() && !stopRequest) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            stopRequest = true;
                        }
                    }
                    // The queue's iterator is weakly consistent, so jobs added during this pass
                    // may run in it too; finished records exactly which jobs ran.
                    for (Iterator<UIServiceJob> iter = jobqueue.iterator(); iter.hasNext();) {
                        UIServiceJob job = iter.next();
                        try {
                            job.run();
                        } catch (RuntimeException e) {
                            log.error("Post worker job failed", e);
                        }
                        finished.add(job);
                    }
                    // Removes only the jobs that were run, so jobs added after the pass stay
                    // queued.
                    jobqueue.removeAll(finished);
                    finished.clear();
                }
            }
        }, "UIService PostWorker");
        postWorker.setPriority(Thread.MIN_PRIORITY);
        postWorker.start();
    }

    public void add(UIServiceJob newjob) {
        jobqueue.add(newjob);
    }

    /**
     * Returns at once without waiting; the thread sees the flag after its current pass.
     */
    public void stop() {
        stopRequest = true;

    }

    public final static class UIServiceJob {
        private Runnable job;
        private String title;

        public UIServiceJob(Runnable job, String title) {
            this.title = title;
            this.job = job;
        }

        void run() {
            log.debug("Running post worker job: " + title);
            job.run();
        }
    }
}
