package com.pelronor;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the requests under way, so that they can be cancelled by tag or all at once.
 * A RequestCall joins it when it starts and leaves it when it is done. The boolean of
 * cancelByTag and cancelAll forces the cancel: without it a download that has passed its
 * threshold (FormRequestBuilder.setThreshold) goes on.
 */
public class EventBus {

    private static volatile EventBus defaultInstance;

    private final List<RequestCall> requests = new ArrayList<>();

    public static void initDefault() {
        getDefault();
    }

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus();
                }
            }
        }
        return defaultInstance;
    }

    public void add(RequestCall request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    public void finish(RequestCall request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * Cancels every request started with this tag.
     */
    public void cancelByTag(Object tag, boolean force) {
        for (RequestCall request : snapshot()) {
            if (tag != null && tag.equals(request.getTag())) {
                request.cancel(force);
            }
        }
    }

    /**
     * Cancels every request under way.
     */
    public void cancelAll(boolean force) {
        for (RequestCall request : snapshot()) {
            request.cancel(force);
        }
    }

    private List<RequestCall> snapshot() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
