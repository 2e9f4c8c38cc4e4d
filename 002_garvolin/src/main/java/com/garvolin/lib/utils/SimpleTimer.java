/*
 * Countdown deadline based on System.nanoTime: the setters store the current time plus a duration,
 * and isElapsed, msLeft and waitElapsed each compare the current time with that stored deadline.
 */
package com.garvolin.lib.utils;

import com.garvolin.lib.log.Logger;

public class SimpleTimer {
    static final Logger LOG = Logger.getLogger(SimpleTimer.class);

    private long mElapseTime;

    /**
     * The deadline is now, so isElapsed is true at once.
     */
    public SimpleTimer() {
        mElapseTime = System.nanoTime();
    }

    public SimpleTimer(long ms) {
        setMs(ms);
    }

    public void setMs(long ms) {
        mElapseTime = System.nanoTime() + msToNs(ms);
    }

    public void setSec(long sec) {
        mElapseTime = System.nanoTime() + msToNs(sec * 1000);
    }

    public void setMin(long min) {
        mElapseTime = System.nanoTime() + msToNs(min * 60 * 1000);
    }

    public void setHours(long hours) {
        mElapseTime = System.nanoTime() + msToNs(hours * 60 * 60 * 1000);
    }

    /**
     * Becomes negative once the deadline has passed, and truncates toward zero.
     */
    public long msLeft() {
        return nsToMs(mElapseTime - System.nanoTime());
    }

    /**
     * Compares a difference rather than the raw values, which stays correct if nanoTime overflows.
     */
    public boolean isElapsed() {
        return (System.nanoTime() - mElapseTime) >= 0;
    }

    /**
     * Sleeps only if time remains. On interrupt, it sets the thread's interrupt flag again so that
     * callers can still see it.
     */
    public void waitElapsed() {
        long left = msLeft();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                LOG.info(e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private long msToNs(long ms) {
        return ms * 1000000;
    }

    private long nsToMs(long ns) {
        return ns / 1000000;
    }
}
