/*
 * Once permission is granted, parses the "data" array of the JSON parameter into SplashEntity
 * objects with Gson. It stores them through SplashDownloadUtil.saveSplash, then starts downloading
 * their images, with the outcome reported by SplashDownloadResultCallback.
 */
package com.pelronor.hybird.md.engine.bridge;

import com.pelronor.hybird.md.engine.entity.SplashEntity;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.SplashDownloadUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashDownloadPermissionCallback implements IPermission {
    public final String callbackId;
    public final JSBridge host;
    public final String json;

    public SplashDownloadPermissionCallback(JSBridge host, String json,
            String callbackId) {
        this.host = host;
        this.json = json;
        this.callbackId = callbackId;
    }

    public void onPermissionGranted() {
        try {
            // Empty input, a missing or empty "data" array, a JSONException or a
            // NoSuchAlgorithmException all end without any callback to the script side; only the
            // empty-input case is logged.
            if (MDTextUtil.isEmpty(this.json)) {
                MDModlueUtil.log("参数不能为空");
                return;
            }
            JSONArray jsonArray = new JSONObject(this.json)
                    .optJSONArray("data");
            if (jsonArray == null || jsonArray.length() < 1) {
                return;
            }
            ArrayList<SplashEntity> splashEntities = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                splashEntities.add(
                        MDGsonUtil.getInstance()
                                .fromJson(jsonArray.optJSONObject(i).toString(), SplashEntity.class));
            }
            // Entities are saved before the download starts, so they are stored whether or not the
            // images arrive.
            SplashDownloadUtil.saveSplash(this.host.mContext, splashEntities);
            try {
                SplashDownloadUtil.downloadSplashImg(this.host.mContext,
                        splashEntities,
                        new SplashDownloadResultCallback(this));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
