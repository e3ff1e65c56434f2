package com.pelronor.hybird.md.engine.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelronor.JsBridge2;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZzDialogsDebugTest {
    void run(String tag) {
        MDMainActivity activity = Robolectric.buildActivity(MDMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MDWebview root = activity.findWindow("root").getMainWebview();
        JsBridge2 md = (JsBridge2) shadowOf(root).getJavascriptInterface("mdDispatcher");
        MDModule bridge = root.getMdModleManager().getModules().get("md");
        System.out.println("DBG " + tag + " ctx=" + bridge.mContext + " act=" + activity + " webviewAct=" + root.activity + " rootWinAct=" + activity.findWindow("root").getActivity());
        md.dispatch("md", "setBrightness", "{\"value\":0.3}", "15");
        System.out.println("DBG " + tag + " after=" + activity.getWindow().getAttributes().screenBrightness);
    }

    @Test
    public void a() { run("a"); }

    @Test
    public void b() { run("b"); }

    static void dump(android.view.View v, String indent) {
        System.out.println("DBG " + indent + v.getClass().getSimpleName());
        if (v instanceof android.view.ViewGroup && indent.length() < 24) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
