/*
 * Frame-group page contract that adds access to the page's MDBrowser.
 */
package com.pelronor.hybird.md.engine.window;

import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

public interface IFrameGroupPage extends IMDPage {
	public MDBrowser getMDBrowser();
}
