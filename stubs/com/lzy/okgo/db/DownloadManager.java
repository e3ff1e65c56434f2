// Stand-in for OkGo's DownloadManager (com.lzy.okgo, served by no reachable registry): the saved download
// records (Progress) by tag, kept in "okgo_download.json" in the app's files dir. A record left loading or
// waiting by an earlier process is read back as paused.
package com.lzy.okgo.db;

import android.app.Application;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the download records in a JSON file in the app's files dir, rewritten whole through a
 * temporary file on each change, unlike OkGo, which stores them in an SQLite database; get,
 * replace and delete reread the file only when OkGo's context points at a different files dir.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Map<String, Progress> records = new LinkedHashMap<>();
    private File file;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public synchronized Progress get(String tag) {
        load();
        return records.get(tag);
    }

    /** Saves the record under its tag (insert or update). */
    public synchronized void replace(Progress progress) {
        load();
        records.put(progress.tag, progress);
        store();
    }

    public synchronized void delete(String tag) {
        load();
        if (records.remove(tag) != null) {
            store();
        }
    }

    /** (Re)reads the records when the app's files dir is not the one read last. */
    private void load() {
        Application app = OkGo.getInstance().getContext();
        File f = app == null ? null : new File(app.getFilesDir(), "okgo_download.json");
        if (f == null || f.equals(file)) {
            return;
        }
        file = f;
        records.clear();
        if (!f.isFile()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Progress p = new Progress();
                p.tag = o.getString("tag");
                p.url = o.optString("url", null);
                p.folder = o.optString("folder", null);
                p.fileName = o.optString("fileName", null);
                p.filePath = o.optString("filePath", null);
                p.currentSize = o.optLong("currentSize");
                p.totalSize = o.optLong("totalSize");
                p.status = o.optInt("status");
                if (p.status == Progress.WAITING || p.status == Progress.LOADING) {
                    p.status = Progress.PAUSE;
                }
                records.put(p.tag, p);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void store() {
        if (file == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (Progress p : records.values()) {
                JSONObject o = new JSONObject();
                o.put("tag", p.tag);
                o.put("url", p.url);
                o.put("folder", p.folder);
                o.put("fileName", p.fileName);
                o.put("filePath", p.filePath);
                o.put("currentSize", p.currentSize);
                o.put("totalSize", p.totalSize);
                o.put("status", p.status);
                array.put(o);
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(file);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
