// Stand-in for OkServer's OkDownload (com.lzy.okserver, served by no reachable registry): makes and finds the
// download tasks, one per tag, run on a pool of three threads.
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OkDownload {

    private static final Map<String, DownloadTask> TASKS = new ConcurrentHashMap<>();
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "OkDownload");
                t.setDaemon(true);
                return t;
            });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /** A new task for tag; it replaces any earlier task kept under that tag. */
    public static DownloadTask request(String tag, GetRequest<File> request) {
        DownloadTask task = new DownloadTask(tag, request);
        TASKS.put(tag, task);
        return task;
    }

    /** The task of this process for the record's tag, or a new one over the saved record. */
    public static DownloadTask restore(Progress progress) {
        DownloadTask task = TASKS.get(progress.tag);
        if (task == null) {
            task = new DownloadTask(progress);
            TASKS.put(progress.tag, task);
        }
        return task;
    }

    public static Executor executor() {
        return EXECUTOR;
    }

    public static void removeTask(String tag, DownloadTask task) {
        TASKS.remove(tag, task);
    }
}
