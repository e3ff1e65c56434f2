/*
 * Common contract for pages hosted in a window. It covers loading from a WindowParam, reloading,
 * closing and destroying, back and forward navigation, running callbacks, attribute and layout
 * changes, visibility, selection and event dispatch. MDActivity.destroyRootWindow calls destory on
 * every frame page and every frame-group page of the root window.
 */
package com.pelronor.hybird.md.engine.window;

import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;

import org.json.JSONObject;

public interface IMDPage {

   public void loadPage(WindowParam params);

   public void reloadPage();

   public void closePage();

   public boolean canGoBack();

   public boolean canGoForward();

   public void goBack();

   public void goForward(String reFresh);

   public void excuteCallback(CallbackInfo callbackInfo);

   public void destory();

   public void setAttr(JSONObject param);

   public void setVisibility(int visibility);

   public void select(WindowParam param);

   public void setLayoutParams(FrameLayout.LayoutParams layoutParams);

   public void dispatchEvent(String eventName, String params);
}
