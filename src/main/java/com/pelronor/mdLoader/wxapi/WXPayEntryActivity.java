/*
 * Receives WeChat pay results, reports them as a JSON string in a local "pay" broadcast under the
 * "devicedata" extra, and then closes. The SDK handle is built in onCreate from the "apiKey" of
 * the "weiXin" config and is reused when a new intent arrives.
 */
package com.pelronor.mdLoader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{


    /**
     * Stays null when the config is empty or has no "apiKey".
     */
    private String weixinAppId = null;

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String configInfo = MDModlueUtil.getThirdConfigInfo("weiXin", this);
        if (!TextUtils.isEmpty(configInfo)) {
            try {
                weixinAppId = new JSONObject(configInfo).getString("apiKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    	api = WXAPIFactory.createWXAPI(this, weixinAppId, true);

        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the intent that this reused instance is now
		// handling.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

        // Only pay results are broadcast: errCode 0 gives {"status":true,"code":0}, and any other
        // value gives status false. Other types only finish.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            try {
                JSONObject jsonObject = new JSONObject();
                if (resp.errCode == 0) {
                    jsonObject.put("status", true);
                } else {
                    jsonObject.put("status", false);
                }
                jsonObject.put("code", resp.errCode);

                Intent intent = new Intent();
                intent.setAction("pay");
                intent.putExtra("devicedata", jsonObject.toString());
                LocalBroadcastManager.getInstance(WXPayEntryActivity.this).sendBroadcast(intent);


            } catch (Exception e) {
            }
        }
        // Called for every response so the activity does not linger.
        finish();
	}
}
