/*
 * Turns an update-check response string into an UpdateInfo, recognising three JSON layouts by
 * which marker key is present. The remaining methods are hooks: the lifecycle ones do nothing and
 * dispatchResult only signals completion to the callback.
 */
package com.pelronor;

import com.alibaba.fastjson.JSONObject;
import com.pelronor.hybird.md.engine.util.MDJsonUtil;

public class UpdateResponseParser {

    public UpdateInfo parseUpdateInfo(String result) {
        UpdateInfo updateInfo = new UpdateInfo();
        try
        {
            //解析
            JSONObject resultObject = MDJsonUtil.parseStrToJSONObj(result);
            // The data object is read up front because the third layout is recognised by a key
            // inside it.
            JSONObject dataObj = resultObject.getJSONObject("data");
            // Layouts are tried in order: top-level update, then top-level success with fields
            // under data, then data.upgradeFlag with fields under versionInfo; only the first
            // layout sets a target size.
            if(resultObject.containsKey("update")){
                updateInfo.setHasUpdate(resultObject.getBoolean("update"))
                        .setResponse(result)
                        .setVersion(resultObject.getString("new_version"))
                        .setDownloadUrl(resultObject.getString("client_file_url"))
                        .setTargetSize(resultObject.getLong("target_size"))
                        .setTitle(resultObject.getString("update_title"))
                        .setMessage(resultObject.getString("update_message"))
                        .setForce(resultObject.getBoolean("constraint"))
                        .setMd5(resultObject.getString("new_md5"));
            }else if(resultObject.containsKey("success")){
                dataObj = resultObject.getJSONObject("data");
                updateInfo.setHasUpdate(dataObj.getBoolean("canUpdate"))
                        .setResponse(result)
                        .setVersion(dataObj.getString("version"))
                        .setDownloadUrl(dataObj.getString("downloadUrl"))
                        .setTitle(dataObj.getString("update_title"))
                        .setMessage(dataObj.getString("message"))
                        .setForce(dataObj.getBoolean("isForce"))
                        .setMd5(dataObj.getString("md5"));
            }else if(dataObj.containsKey("upgradeFlag")){
                JSONObject versionInfoObj = dataObj.getJSONObject("versionInfo");
                updateInfo.setHasUpdate(dataObj.getBoolean("upgradeFlag"))
                        .setResponse(result)
                        .setVersion(versionInfoObj.getString("version"))
                        .setDownloadUrl(versionInfoObj.getString("url"))
                        .setTitle(versionInfoObj.getString("update_title"))
                        .setMessage(versionInfoObj.getString("upgradeTips"))
                        .setForce(versionInfoObj.getBoolean("forceUpgrade"))
                        .setMd5(versionInfoObj.getString("md5"));
            }

        }catch (Exception e)
        {
            // Any parse error, including an absent key in the chosen layout, lands here; setters
            // that already ran keep their values and the rest stay unset.
            e.printStackTrace();
        }
        // If no layout matched, this UpdateInfo carries nothing from the response, not even the
        // raw string.
        return updateInfo;
    }


    public void onStart() {
    }


    public void onError(String reason) {
    }


    public void onFinish() {
    }


    public void dispatchResult(final UpdateInfo updateInfo, final UpdateCallback callback){
        // The updateInfo argument is not read; only onComplete is invoked.
        callback.onComplete();
    }
}
