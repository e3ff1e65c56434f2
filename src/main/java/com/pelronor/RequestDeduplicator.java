/*
 * Reports whether a request with the same host, path, port, method and body was already seen. The
 * stored set is cleared once more than a day has passed since the last reset.
 */
package com.pelronor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers request signatures for one day and reports repeats.
 */
public class RequestDeduplicator {

    public static final long SECONDS_PER_DAY = 86400; // Seconds per day

    public static final Set<List<Object>> recentRequests = new HashSet<List<Object>>();
    public static Date lastReset = new Date();

    public static synchronized boolean isDuplicateRequest(TrackedRequest request) {
        Date nowTime = new Date();
        // Times are compared in whole seconds, so the set clears only when more than 86400 seconds
        // have passed, for example at lastReset plus 86401. The list signatures compare element by
        // element with equals.
        if (nowTime.getTime() / 1000 - lastReset.getTime() / 1000 > SECONDS_PER_DAY) {
            recentRequests.clear();
            lastReset = nowTime;
        }
        List<Object> requestSignature = new ArrayList<Object>();
        requestSignature.add(request.getHost());
        requestSignature.add(request.getPath());
        requestSignature.add(request.getPort());
        requestSignature.add(request.getMethod());
        requestSignature.add(request.getBody());

        boolean exist = recentRequests.contains(requestSignature);

        if (!exist) {
            recentRequests.add(requestSignature);
        }
        return exist;
    }

}
