/*
 * Holds up to 16 tasks and runs them one per dispatcher post. The shared posted flag, read and
 * written under the lock, ensures at most one drain is scheduled at a time. offer and replaceWith
 * post a drain only when none is outstanding. drain runs one task outside the lock and reposts
 * itself while tasks remain, so tasks may enqueue more work.
 */
package com.elritec.remote;

import java.util.ArrayDeque;

/** Bounded queue of tasks drained one at a time through a dispatcher. */
final class HelpInputQueue {
    interface Dispatcher {
        void post(Runnable task);
    }

    private final Dispatcher dispatcher;
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean posted;

    HelpInputQueue(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    boolean offer(Runnable task) {
        boolean startDrain;
        synchronized (this) {
            // A full queue rejects the new task and returns false; the queue is unchanged.
            if (pending.size() >= 16) {
                return false;
            }
            pending.addLast(task);
            startDrain = !posted;
            posted = true;
        }
        if (startDrain) {
            dispatcher.post(this::drain);
        }
        return true;
    }

    /**
     * Drops the backlog and is never rejected, so the given task is always the next to run.
     */
    void replaceWith(Runnable task) {
        boolean startDrain;
        synchronized (this) {
            pending.clear();
            pending.add(task);
            startDrain = !posted;
            posted = true;
        }
        if (startDrain) {
            dispatcher.post(this::drain);
        }
    }

    /**
     * posted is left set; the outstanding drain finds the queue empty and clears it.
     */
    synchronized void clear() {
        pending.clear();
    }

    synchronized int pending() {
        return pending.size();
    }

    private void drain() {
        Runnable task;
        synchronized (this) {
            task = pending.pollFirst();
            if (task == null) {
                posted = false;
                return;
            }
        }
        try {
            task.run();
        } finally {
            boolean more;
            synchronized (this) {
                more = !pending.isEmpty();
                if (!more) {
                    posted = false;
                }
            }
            if (more) {
                dispatcher.post(this::drain);
            }
        }
    }
}
