package com.amazon.dcp.framework;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Tracks how much of a timeout period is left. The clock starts when the object is created.
 */
public class Timeout {
    /**
     * When the period ends, in System.nanoTime() terms.
     */
    private final long mDeadlineNanos;

    /**
     * @param context
     *            Context of the caller.
     * @param timeoutTime
     *            Length of the period, in timeoutUnit.
     * @param timeoutUnit
     *            Unit of timeoutTime.
     */
    public Timeout(Context context, long timeoutTime, TimeUnit timeoutUnit) {
        this.mDeadlineNanos = System.nanoTime() + timeoutUnit.toNanos(timeoutTime);
    }

    /**
     * @return The time left, in the unit of getTimeoutUnit(); zero or less once the period has passed.
     */
    public long getRemainingTime() {
        return this.mDeadlineNanos - System.nanoTime();
    }

    /**
     * @return The unit of getRemainingTime(). Nanoseconds, so that what is left is never rounded down to zero.
     */
    public TimeUnit getTimeoutUnit() {
        return TimeUnit.NANOSECONDS;
    }
}
