/*
 * Frame page contract that exposes its content ViewGroup and reloads from a new WindowParam.
 */
package com.pelronor.hybird.md.engine.window;

import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.entity.WindowParam;

public interface IFramePage extends IMDPage {
    	public ViewGroup getContentView();

	public void reload(WindowParam param);
}
