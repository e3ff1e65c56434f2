// Stand-in for OkServer's DownloadTask (com.lzy.okserver, served by no reachable registry): streams one URL to
// folder/fileName with okhttp, resuming with a Range request after a pause, and reports to its listeners on
// the main thread. Status changes are saved to DownloadManager.
package com.lzy.okserver.download;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs one download per task: start marks it waiting, saves the record and queues a Run on
 * OkDownload's pool, and the Run streams the body into filePath, resuming with a Range header only
 * when the file's length equals currentSize. Each status change is saved to DownloadManager and
 * posted to the listeners; a Run cancelled by pause, restart or remove returns without touching
 * the file or the progress.
 */
public class DownloadTask {

    private static final long PROGRESS_INTERVAL_MS = 200;

    public Progress progress;

    private final GetRequest<File> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    /** The run now in charge of the file; guarded by this. */
    private Run current;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
        progress.status = Progress.NONE;
    }

    public DownloadTask(Progress progress) {
        this.progress = progress;
        this.request = OkGo.get(progress.url);
    }

    public DownloadTask folder(String folder) {
        progress.folder = folder;
        updatePath();
        return this;
    }

    public DownloadTask fileName(String fileName) {
        progress.fileName = fileName;
        updatePath();
        return this;
    }

    private void updatePath() {
        if (progress.folder != null && progress.fileName != null) {
            progress.filePath = new File(progress.folder, progress.fileName).getPath();
        }
    }

    /** Adds the listener; one registered earlier with an equal tag is replaced. */
    public DownloadTask register(DownloadListener listener) {
        synchronized (listeners) {
            listeners.put(listener.tag, listener);
        }
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    /** Queues the download unless it is already waiting or loading; it resumes from the bytes on file. */
    public void start() {
        Run run;
        synchronized (this) {
            if (current != null && (progress.status == Progress.WAITING || progress.status == Progress.LOADING)) {
                return;
            }
            run = new Run();
            current = run;
            progress.status = Progress.WAITING;
            progress.exception = null;
        }
        DownloadManager.getInstance().replace(progress);
        post(l -> l.onStart(progress));
        OkDownload.executor().execute(run);
    }

    /** Stops a waiting or loading download; the bytes so far stay on file. */
    public void pause() {
        boolean paused;
        synchronized (this) {
            stopRun();
            paused = progress.status == Progress.WAITING || progress.status == Progress.LOADING;
            if (paused) {
                progress.status = Progress.PAUSE;
            }
        }
        if (paused) {
            DownloadManager.getInstance().replace(progress);
            post(l -> l.onProgress(progress));
        }
    }

    /** Drops the bytes on file and downloads from the start. */
    public void restart() {
        pause();
        synchronized (this) {
            if (progress.filePath != null) {
                new File(progress.filePath).delete();
            }
            progress.currentSize = 0;
            progress.totalSize = 0;
            progress.status = Progress.NONE;
        }
        start();
    }

    /** Stops the download and forgets its record; with isDeleteFile the file goes too. */
    public void remove(boolean isDeleteFile) {
        synchronized (this) {
            stopRun();
        }
        OkDownload.removeTask(progress.tag, this);
        DownloadManager.getInstance().delete(progress.tag);
        if (isDeleteFile && progress.filePath != null) {
            new File(progress.filePath).delete();
        }
        post(l -> l.onRemove(progress));
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private void stopRun() {
        if (current != null) {
            current.cancelled = true;
            Call call = current.call;
            if (call != null) {
                call.cancel();
            }
            current = null;
        }
    }

    private interface Event {
        void send(DownloadListener listener);
    }

    private void post(final Event event) {
        final List<DownloadListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners.values());
        }
        OkGo.getInstance().runOnMain(() -> {
            for (DownloadListener l : targets) {
                event.send(l);
            }
        });
    }

    private final class Run implements Runnable {
        /** Set under the task's lock; a cancelled run changes neither the file nor the progress. */
        volatile boolean cancelled;
        volatile Call call;

        @Override
        public void run() {
            final DownloadTask task = DownloadTask.this;
            Response response = null;
            FileOutputStream out = null;
            try {
                File file;
                long start;
                synchronized (task) {
                    if (cancelled) {
                        return;
                    }
                    // Unlike OkServer, which takes the file name from the response and the folder
                    // from OkDownload's default folder when none is set, this stub ends the
                    // download with an error unless both folder and fileName were given.
                    if (progress.filePath == null) {
                        throw new IOException("no folder or file name for " + progress.url);
                    }
                    file = new File(progress.filePath);
                    start = file.isFile() && progress.currentSize > 0 && file.length() == progress.currentSize ? progress.currentSize : 0;
                    progress.status = Progress.LOADING;
                }
                okhttp3.Request.Builder builder = request.generateRequest().newBuilder();
                if (start > 0) {
                    builder.header("Range", "bytes=" + start + "-");
                }
                Call c = OkGo.getInstance().getOkHttpClient().newCall(builder.build());
                synchronized (task) {
                    if (cancelled) {
                        return;
                    }
                    call = c;
                }
                response = c.execute();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + progress.url);
                }
                ResponseBody body = response.body();
                boolean append = start > 0 && response.code() == 206;
                if (!append) {
                    start = 0;
                }
                long length = body.contentLength();
                synchronized (task) {
                    if (cancelled) {
                        return;
                    }
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    out = new FileOutputStream(file, append);
                    progress.currentSize = start;
                    progress.totalSize = length < 0 ? 0 : start + length;
                }
                post(l -> l.onProgress(progress));
                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                long lastPost = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    synchronized (task) {
                        if (cancelled) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        progress.currentSize += n;
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                        lastPost = now;
                        DownloadManager.getInstance().replace(progress);
                        post(l -> l.onProgress(progress));
                    }
                }
                synchronized (task) {
                    if (cancelled) {
                        return;
                    }
                    out.close();
                    if (progress.totalSize == 0) {
                        progress.totalSize = progress.currentSize;
                    }
                    progress.status = Progress.FINISH;
                    current = null;
                }
                DownloadManager.getInstance().replace(progress);
                post(l -> l.onProgress(progress));
                post(l -> l.onFinish(file, progress));
            } catch (Exception e) {
                synchronized (task) {
                    if (cancelled) {
                        return;
                    }
                    progress.status = Progress.ERROR;
                    progress.exception = e;
                    current = null;
                }
                DownloadManager.getInstance().replace(progress);
                post(l -> l.onError(progress));
            } finally {
                if (response != null) {
                    response.close();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
