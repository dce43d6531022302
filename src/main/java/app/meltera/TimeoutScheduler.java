/*
 * Keeps one-shot idle timers keyed by location id: touch starts a five-minute timer for a new id
 * or cancels and restarts an existing one, and when a timer runs out the listener gets onExpired
 * with that id on the scheduler's single thread. Access to the timer map goes through this
 * object's lock.
 */
package app.meltera;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeoutScheduler {
    private long timeoutMinutes = 5;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private final HashMap futures = new HashMap();
    private TimeoutScheduler.ExpiryListener listener;

    public TimeoutScheduler(TimeoutScheduler.ExpiryListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the map entry only if the stored timer is itself due, so a timer restarted by touch
     * after this one fired stays in place; the listener is called outside the lock.
     */
    private void expire(Long idleLocationId) {
        synchronized (this) {
            ScheduledFuture current = (ScheduledFuture) futures.get(idleLocationId);
            if (current != null && current.getDelay(TimeUnit.NANOSECONDS) <= 0) {
                futures.remove(idleLocationId);
            }
        }
        notifyExpired(idleLocationId);
    }

    private void notifyExpired(Long idleLocationId) {
        if (this.listener != null) {
            this.listener.onExpired(idleLocationId);
        }
    }

    private void reset(Long locationId) {
        Future future = (ScheduledFuture)this.futures.get(locationId);
        if (future != null) {
            // false lets an expiry already running finish instead of interrupting it.
            future.cancel(false);
        }

        this.schedule(locationId);
    }

    private void schedule(Long locationId) {
        ScheduledFuture future = this.executor.schedule(() -> {
            this.expire(locationId);
        }, this.timeoutMinutes, TimeUnit.MINUTES);
        this.futures.put(locationId, future);
    }

    /**
     * Cancels and forgets every timer; the executor thread stays available for later touches.
     */
    public synchronized void cancelAll() {
        Iterator iterator = this.futures.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue() != null) {
                ((ScheduledFuture)entry.getValue()).cancel(false);
            }
            iterator.remove();
        }

    }

    public synchronized void touch(Long locationId) {
        if (this.futures.containsKey(locationId)) {
            this.reset(locationId);
        } else {
            this.schedule(locationId);
        }

    }

    public interface ExpiryListener {
        void onExpired(long idleLocationId);
    }
}
