package drarano.cylocklite.fragments;

import android.os.Handler;

import drarano.cylocklite.f.TimeDeltaCache;
import drarano.cylocklite.f.TimeStep;
import drarano.cylocklite.util.AppInfo;

/**
 * Repeatedly runs a periodic task that calls the provided method each
 * time a time period has elapsed.
 */
class PeriodicTask implements Runnable {
    // interval in millis between runs of the task
    private final long periodMillis;
    /**
     * new Handler() binds to the constructing thread's Looper, so the task must be created on a
     * thread that has one (the UI thread here).
     */
    private final Handler handler = new Handler();
    private final TimeStep schedule;
    private final TimeDeltaCache clock;
    private boolean cancelled;
    private TickListener callback;
    /**
     * Long.MIN_VALUE never equals a real counter, so the first run always reports a change.
     */
    private long lastValue = Long.MIN_VALUE; // last calculated value

    /**
     * Creates a new task.
     *
     * @param schedule the synchronized schedule
     * @param clock the device time relative to the server
     * @param tickIntervalMillis number of millis between task updates
     */
    PeriodicTask(TimeStep schedule, TimeDeltaCache clock, long tickIntervalMillis) {
        this.schedule = schedule;
        this.clock = clock;
        this.periodMillis = tickIntervalMillis;
    }

    /**
     * Passes the millis left until the next period to the listener.
     */
    private void dispatchTick(long millisUntilCountdown) {
        if (callback != null && !cancelled) {
            callback.onTick(millisUntilCountdown);
        }
    }

    /**
     * Returns the counter value for a given instant.
     *
     * @param instant the time instant in millis
     * @return the associated counter
     */
    private long alignToPeriod(long instant) {
        return schedule.getCounter(AppInfo.millisToSeconds(instant));
    }

    /**
     * Returns the millis until the next period begins at the given instant.
     * For precision, instant must be in millis.
     */
    private long timeUntilNextPeriod(long instant) {
        // Example: if the next counter begins at 60000 ms and the instant is 47500 ms, 12500 ms
        // are returned.
        long nextCounter = alignToPeriod(instant) + 1;
        return AppInfo.toMillis(schedule.getTimeAt(nextCounter)) - instant;
    }

    /**
     * Computes the millis until the next callback is due and schedules
     * the task object to run itself after that many millis.
     */
    private void scheduleNext() {
        // Aligns runs to multiples of periodMillis within the period. With 200 ms and an offset of
        // 7350 ms, the delay is 50 ms, so the next run lands at 7400 ms.
        long time = offsetInPeriod(clock.getCorrectedTime());
        long delay = periodMillis - (time % periodMillis);
        handler.postDelayed(this, delay);
    }

    /**
     * Returns the elapsed millis within the period containing the given instant.
     */
    private long offsetInPeriod(long instant) {
        return instant - AppInfo.toMillis(schedule.getTimeAt(alignToPeriod(instant)));
    }

    /**
     * Notifies the listener once a period has elapsed.
     */
    private void notifyChanged() {
        if (callback != null && !cancelled) {
            callback.onChanged();
        }
    }

    /**
     * Starts looping the task.
     */
    void start() {
        // cancel() is permanent; callers must build a new task instead.
        if (cancelled) {
            throw new IllegalStateException("Task already stopped and cannot be restarted.");
        }
        run();
    }

    /**
     * Sets the listener that receives calls when a period has elapsed.
     */
    void setListener(TickListener callback) {
        this.callback = callback;
    }

    /**
     * Stops the task from running. Callbacks are no longer delivered and the
     * task does not reschedule itself.
     */
    void cancel() {
        // A run already posted stays queued, but it returns without callbacks or rescheduling.
        cancelled = true;
    }

    // Implement Runnable interface

    @Override
    public void run() {
        // no-op if stopped
        if (cancelled) {
            return;
        }
        // if elapsed period has changed, notify the listener
        long now = clock.getCorrectedTime();
        // Comparing counters rather than times makes onChanged fire once per period, however often
        // run() is called.
        long newValue = alignToPeriod(now);
        if (lastValue != newValue) {
            lastValue = newValue;
            notifyChanged();
        }
        // dispatch finer tick callback
        dispatchTick(timeUntilNextPeriod(now));
        // reschedule task
        scheduleNext();
    }

    /**
     * Receives notifications when period ticks and changes elapse.
     */
    interface TickListener {
        void onChanged();

        void onTick(long millisUntilChange);
    }
}
