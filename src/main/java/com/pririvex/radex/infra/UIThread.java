package com.pririvex.radex.infra;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the looper of the thread that created it. Each instance has its own Handler, so
 * clear() drops only the posts made through this instance. The post methods may be called from any
 * thread.
 */
public class UIThread {
    private final Handler handler;

    public static UIThread forCurrentThread() {
        return new UIThread(new Handler(Looper.myLooper()));
    }

    private UIThread(Handler handler) {
        this.handler = handler;
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task, Time delay) {
        handler.postDelayed(task, delay.toMillis());
    }

    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
}
