/*
 * Implements the update client's network calls by handing them to the shared HttpClientHelper and
 * passing the body or error on to UpdateClient callbacks. download writes the APK to a fixed file
 * under the APK base folder, turns byte progress into a fraction, and checks the file against an
 * expected MD5 when one is given. The startPending flag is shared between callbacks so that
 * onStart fires once per download.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.MDRequest;
import com.pelronor.hybird.md.engine.util.MDFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Usage:
 *    用于升级apk文件的客户端工具类  内部调用HttpClientHelper完成网络通信
 */

public class ApkUpdateClient implements UpdateClient {

    public String apkFileName = "realse.apk";
    /**
     * Reset to true when a download succeeds or fails, so the next download reports onStart again.
     */
    public boolean startPending = true;
    public Context context;

    public ApkUpdateClient(Context context) {
        this.context = context;
    }

    public final File getApkFile(final Context context) {
        return new File(MDFileUtil.getApkBaseFile(context),
                apkFileName);
    }

    @Override
    public void requestWithParams(String url, Map<String, String> params, final UpdateClient.ResponseCallback callback) {
        // Both the params map and the URL are passed to the helper; the two null arguments are
        // left unset.
        HttpClientHelper.getInstance().getWithParams(url,params,null,null, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> resMap, String body) {
                callback.onSuccess(body);
            }

            @Override
            public void onProgress(long progress, long total) {

            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code,message);
            }
        });
    }

    @Override
    public void request(String url, Map<String, String> params, final UpdateClient.ResponseCallback callback) {
        // Only the URL goes to the helper here; the params map is not passed on.
        HttpClientHelper.getInstance().get(url, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> map, String body) {
                callback.onSuccess(body);
            }

            @Override
            public void onProgress(long progress, long total) {
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code,message);
            }
        });
    }

    @Override
    public void postJson(String url, JSONObject params, final UpdateClient.ResponseCallback callback) {
        MDRequest mdRequest = new MDRequest();
        // Timeout, tag and cache come from a fresh MDRequest, so they take its default values.
        HttpClientHelper.getInstance().postJsonObject(url, params, "application/json;charset=utf-8", null, null, null, null, null, mdRequest.tag, mdRequest.timeout, mdRequest.cache, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> resMap, String body) {
                callback.onSuccess(body);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code,message);
            }

            @Override
            public void onProgress(long progress, long total) {

            }
        });
    }

    @Override
    public void download(String url, String md5, String state, final UpdateClient.DownloadListener callback) {
        final File apkFile = getApkFile(context);
        HttpClientHelper.getInstance().downloadToFile(url, apkFile, new HttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> map, String body) {
                startPending = true;
                // The check is skipped when md5 is null or blank; otherwise it compares without
                // regard to case, and a null digest from fileMd5 also counts as a mismatch, which
                // deletes the file.
                if (md5 != null && md5.trim().length() > 0
                        && !md5.trim().equalsIgnoreCase(fileMd5(apkFile))) {
                    apkFile.delete();
                    callback.onFailure("apk md5 check failed");
                    return;
                }
                callback.onComplete(apkFile);
            }

            @Override
            public void onProgress(long progress, long total) {
                if(startPending){
                    callback.onStart();
                    startPending = false;
                }
                // Truncates to whole percent, then scales to a fraction: total 2,000,000 and
                // progress 500,000 give 20,000 per percent, 25 percent and 0.25 reported.
                float totalPerPartPercentage = total / 100.0f;
                int percent = (int)(progress / totalPerPartPercentage);
                callback.onProgress(percent / 100.0f,total);
            }

            @Override
            public void onFailure(int code, String message) {
                startPending = true;
                callback.onFailure(message);
            }
        });
    }

    /**
     * Reads the file in 8 KB chunks and returns the MD5 as 32 lower-case hex characters, or null
     * if reading fails or MD5 is unavailable.
     */
    private static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
