/*
 * Extends the frame-group page contract with access to its hosting Fragment.
 */
package com.pelronor.hybird.md.engine.window;

import androidx.fragment.app.Fragment;

public interface IFrameGroupNativePage extends IFrameGroupPage {
	/**
	 * 获取页面容器fragment
	 */
	public Fragment getFragment();
}
