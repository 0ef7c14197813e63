/*
 * Runs submitted Runnables on a fixed set of daemon worker threads that share one FIFO list, used
 * both as the lock and as the wait/notify monitor. execute appends a task and wakes one waiting
 * worker. finalize clears the started flag and wakes every worker so each one returns. A
 * RuntimeException thrown by a task is passed to onError if it is set, and the worker keeps
 * looping.
 */
package hprose.common;

import java.util.LinkedList;

public class HproseWorkQueue {
    public HproseErrorEvent onError = null;
    private final LinkedList queue;
    private final PoolWorker[] threads;
    private volatile boolean started;

    public HproseWorkQueue(int n) {
        queue = new LinkedList();
        threads = new PoolWorker[n];
        started = true;
        for (int i=0; i<n; i++) {
            threads[i] = new PoolWorker();
            threads[i].setDaemon(true);
            threads[i].start();
        }
    }
    public void execute(Runnable r) {
        synchronized(queue) {
            queue.addLast(r);
            queue.notify();
        }
    }
    public void finalize() {
        synchronized(queue) {
            started = false;
            queue.notifyAll();
        }
    }

    private class PoolWorker extends Thread {
        public void run() {
            Runnable r;
            try {
                while (started) {
                    synchronized(queue) {
                        while (queue.isEmpty() && started) {
                            queue.wait();
                        }
                        // Checked after waking so that shutdown takes priority: any tasks still
                        // queued are left unrun.
                        if (!started) {
                            return;
                        }
                        r = (Runnable) queue.removeFirst();
                    }
                    try {
                        r.run();
                    }
                    catch (RuntimeException e) {
                        if (onError != null) onError.handler(null, e);
                    }
                }  
            }
            catch (InterruptedException e) {}
        }
    }
}
