/*
 * Receives the WeChat open SDK callback for share, authorization login and mini-program launch
 * results. In onCreate the app id is read from the "apiKey" field of the "weiXin" third-party
 * config, an IWXAPI is created, and the incoming intent is handed to handleIntent, which calls
 * onResp. onResp packs the status and error code into JSON and sends it as a local broadcast with
 * action "share", "auth" or "launchmini" and extra "devicedata". It then finishes the activity.
 */
package com.pelronor.mdlife.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private BaseResp lastResp = null;
    /**
     * Null unless the config holds a readable "apiKey".
     */
    private String weixinAppId = null;

    /**
     * 区分分享和授权登录
     */
    private int WXAPI_SHARE = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
    /**
     * These two values select the share or login branch in onResp.
     */
    private int WXAPI_AUTH = ConstantsAPI.COMMAND_SENDAUTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String configInfo = MDModlueUtil.getThirdConfigInfo("weiXin", this);
        if (!TextUtils.isEmpty(configInfo)) {
            try {
                // A missing "apiKey" throws JSONException, which is only printed.
                weixinAppId = new JSONObject(configInfo).getString("apiKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // true turns on the SDK's app signature check.
        api = WXAPIFactory.createWXAPI(this, weixinAppId, true);
        // The SDK reads WeChat's result from the intent and calls onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            lastResp = resp;
        }
        MDModlueUtil.log("!!!!!!!+++resp"+resp.getType());
        MDModlueUtil.log("!!!!!!!+++resp"+resp.errCode);
        //分享
        if (resp.getType() == WXAPI_SHARE) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Status is true only for errCode 0, and the raw code is sent as well; for
                // example, errCode 0 gives {"status":true,"code":0}.
                if (resp.errCode == 0) {
                    jsonObject.put("status", true);
                } else {
                    jsonObject.put("status", false);
                }
                jsonObject.put("code", resp.errCode);
                Intent intent = new Intent();
                intent.setAction("share");
                intent.putExtra("devicedata", jsonObject.toString());
                // Delivered in-process only, to receivers registered for the "share" action.
                LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);


            } catch (Exception e) {
            }
        //授权登录
        } else if (resp.getType() == WXAPI_AUTH) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The SENDAUTH type check is what makes this cast hold; a failure here is
                // swallowed and nothing is broadcast.
                String code = ((SendAuth.Resp) resp).code;
                if(resp.errCode == 0){
                    jsonObject.put("status", true);
                    // The auth code is added only on success; a failure sends only status and
                    // errCode, for example {"status":false,"errCode":-4}.
                    jsonObject.put("code", code);

                }else{
                    jsonObject.put("status", false);
                }
                jsonObject.put("errCode", resp.errCode);


                Intent intent = new Intent();
                intent.setAction("auth");
                intent.putExtra("devicedata", jsonObject.toString());
                LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);


            } catch (Exception e) {

            }
       //小程序
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            try {
                WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp)resp;
                String extraData =launchMiniProResp.extMsg;

                JSONObject jsonObject = new JSONObject();
                if (resp.errCode == 0) {
                    jsonObject.put("status", true);
                } else {
                    jsonObject.put("status", false);
                }
                jsonObject.put("code", resp.errCode);
                // A null extMsg removes the key in org.json, so "extraData" is then absent.
                jsonObject.put("extraData", extraData);


                Intent intent = new Intent();
                intent.setAction("launchmini");
                intent.putExtra("devicedata", jsonObject.toString());
                LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(intent);

            } catch (Exception e) {

            }
        }
        // Finishes after any response type, whether a branch matched or not.
        finish();
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }
}
