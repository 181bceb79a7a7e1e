/*
 * Writes device events to the repository on its own single background thread, so callers of post
 * never wait on storage and events are written in the order they were posted. start must run
 * before post, because it creates the executor. A storage failure is logged rather than thrown, so
 * one bad write does not stop later events.
 */
package com.pririvex.radex.domain;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceEventService {
    private static final String LOG_TAG = "DeviceEventService";

    private final DeviceEventRepository repository;
    private ExecutorService executorService;

    public DeviceEventService(final DeviceEventRepository repository) {
        this.repository = repository;
    }

    public void start() {
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * shutdown, not shutdownNow, so events already queued are still written before the thread
     * ends.
     */
    public void stop() {
        if(executorService != null) {
            executorService.shutdown();
        }
    }

    public void post(final DeviceEvent event) {
        try {
            // Before start the executor is null, and after stop submit is rejected; both
            // exceptions land in the catch below.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    store(event);
                }
            });
        } catch (Exception e) {
            // events posted while the service is not running are dropped
        }
    }

    /**
     * Runs on the executor thread; any repository exception is caught and logged at WARN, and only
     * when that level is enabled for the tag.
     */
    private void store(DeviceEvent event) {
        try {
            repository.store(event);

        } catch (Exception e) {
            logErrorStoringEvent(event, e);
        }
    }

    private void logErrorPostingEvent(DeviceEvent event, Throwable error) {
        if(Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, String.format("Error posting device event: %s.", event), error);
        }
    }

    private void logErrorStoringEvent(DeviceEvent event, Throwable error) {
        if(Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, String.format("Error storing device event: %s.", event), error);
        }
    }
}
