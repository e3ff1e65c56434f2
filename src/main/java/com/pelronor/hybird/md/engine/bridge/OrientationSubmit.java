/*
 * Callback contract for reporting an orientation value and a page's load error or completion.
 */
package com.pelronor.hybird.md.engine.bridge;

public interface OrientationSubmit {
	public void submit(int orientation);
	public void onPageLoadError();
	public void onPageLoadFish();
}
