/*
 * Tests the app's WeChat result activities. resultIntent has the SDK's MMessageActV2.send start an
 * activity with a response written by BaseResp.toBundle, and captures that intent from the
 * Robolectric shadow. deliver starts the target with it, idles the looper and reads the JSON
 * broadcast for one action. listen must run first: it registers a LocalBroadcastManager receiver
 * for share, auth, launchmini and pay that puts each "devicedata" extra into received. deliver
 * removes the entry it reads, so an empty map afterwards shows that nothing extra was broadcast.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * M2: WeChat's result activities, each started with a result intent built by the SDK's own classes as WeChat
 * would send it (WeChat itself cannot be had), broadcast the matching action with the response's data.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatResultActivitiesTest {

    /**
     * Keyed by broadcast action; a second broadcast on the same action before it is read replaces
     * the first.
     */
    final Map<String, String> received = new HashMap<>();

    /** The intent the SDK delivers to the target activity for this response. */
    static Intent resultIntent(String target, BaseResp resp) {
        // The response's fields go into the bundle. The content string carries the response type,
        // and the target package and class pick the activity that gets started.
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = target;
        args.content = "weixin://sendresp?appid=" + resp.getType();
        args.bundle = bundle;
        // send must report that it issued the start; the started intent is then taken back from
        // the application shadow instead of being launched.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(target, intent.getComponent().getClassName());
        return intent;
    }

    /** Starts target with resp's result intent; returns the devicedata broadcast under action. */
    JSONObject deliver(Class<? extends Activity> target, BaseResp resp, String action) throws Exception {
        // Only create runs; the idle lets any broadcast it posted reach the receiver before
        // received is read.
        Activity activity = Robolectric.buildActivity(target, resultIntent(target.getName(), resp)).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each result activity finishes itself once it has handled the response.
        assertTrue(target.getName(), activity.isFinishing());
        // weixinAppId is read by reflection and must hold the expected test id.
        Field appId = target.getDeclaredField("weixinAppId");
        appId.setAccessible(true);
        assertEquals("wx00000000test0001", appId.get(activity));
        // Removing the entry means a later deliver for the same action sees only its own
        // broadcast.
        String data = received.remove(action);
        assertNotNull(target.getName() + " " + action, data);
        return new JSONObject(data);
    }

    void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"share", "auth", "launchmini", "pay"}) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.put(intent.getAction(), intent.getStringExtra("devicedata"));
            }
        }, filter);
    }

    @Test
    public void entryActivitiesBroadcastShareAuthAndMiniProgramResults() throws Exception {
        listen();
        // Both packages' entry activities must give identical output for the same responses.
        for (Class<? extends Activity> c : new Class[]{com.pelronor.mdlife.wxapi.WXEntryActivity.class,
                com.pelronor.mdLoader.wxapi.WXEntryActivity.class}) {
            SendMessageToWX.Resp share = new SendMessageToWX.Resp();
            share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            // ERR_USER_CANCEL is -2, so status is false and code carries -2.
            assertEquals("{\"status\":false,\"code\":-2}", deliver(c, share, "share").toString());

            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "auth-code-1";
            // On success the auth code goes into "code" and the error code, 0, into a separate
            // "errCode".
            assertEquals("{\"status\":true,\"code\":\"auth-code-1\",\"errCode\":0}",
                    deliver(c, auth, "auth").toString());

            WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
            mini.extMsg = "{\"from\":\"mini\"}";
            // extMsg is passed on as a string under extraData, not parsed, hence the escaped
            // quotes.
            assertEquals("{\"status\":true,\"code\":0,\"extraData\":\"{\\\"from\\\":\\\"mini\\\"}\"}",
                    deliver(c, mini, "launchmini").toString());
            // Every deliver removed its own action, so an empty map means no other broadcasts
            // arrived.
            assertTrue(received.isEmpty());
        }
    }

    @Test
    public void answersAtThePackagesOwnWxapiNamesReachTheMdlifeActivities() throws Exception {
        listen();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> c : new Class[]{com.pelronor.mdlife.wxapi.WXEntryActivity.class,
                com.pelronor.mdlife.wxapi.WXPayEntryActivity.class}) {
            // The target is the package's own wxapi name, not the class. Its resolved
            // targetActivity shows that name is an alias for the mdlife activity.
            Intent intent = resultIntent(app.getPackageName() + ".wxapi." + c.getSimpleName(), new SendMessageToWX.Resp());
            assertEquals(c.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        }
        // Starting through the alias name still reaches the activity. A default Resp has errCode
        // 0, so the broadcast is status true and code 0.
        Robolectric.buildActivity(com.pelronor.mdlife.wxapi.WXEntryActivity.class,
                resultIntent(app.getPackageName() + ".wxapi.WXEntryActivity", new SendMessageToWX.Resp())).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"status\":true,\"code\":0}", received.get("share"));
    }

    @Test
    public void payActivitiesBroadcastPayResults() throws Exception {
        listen();
        for (Class<? extends Activity> c : new Class[]{com.pelronor.mdlife.wxapi.WXPayEntryActivity.class,
                com.pelronor.mdLoader.wxapi.WXPayEntryActivity.class}) {
            PayResp ok = new PayResp();
            ok.prepayId = "prepay-1";
            // prepayId does not appear in the output; success gives true and 0, and ERR_COMM gives
            // false and -1.
            assertEquals("{\"status\":true,\"code\":0}", deliver(c, ok, "pay").toString());
            PayResp failed = new PayResp();
            failed.errCode = BaseResp.ErrCode.ERR_COMM;
            assertEquals("{\"status\":false,\"code\":-1}", deliver(c, failed, "pay").toString());
        }
    }
}
