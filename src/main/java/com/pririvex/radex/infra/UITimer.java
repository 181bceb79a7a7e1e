package com.pririvex.radex.infra;

import java.util.concurrent.TimeUnit;

/**
 * Runs delayed tasks on the looper of the thread that created it. It posts through a UIThread of
 * its own, so clearing the timer leaves other posts alone and the reverse; clear() may be called
 * from any thread.
 */
public class UITimer {
    private final UIThread thread;

    public static UITimer forCurrentThread() {
        return new UITimer(UIThread.forCurrentThread());
    }

    private UITimer(UIThread thread) {
        this.thread = thread;
    }

    public void schedule(Runnable task, long delayMillis) {
        thread.postDelayed(task, new Time(delayMillis, TimeUnit.MILLISECONDS));
    }

    public void clear() {
        thread.clear();
    }
}
