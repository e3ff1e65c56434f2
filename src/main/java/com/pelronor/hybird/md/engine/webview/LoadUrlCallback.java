/*
 * Page-ready listener that loads its stored URL on its stored MDWebview: window views reload after
 * 230 ms through PageReloadTask, while other views go through shouldOverrideUrlLoading.
 */
package com.pelronor.hybird.md.engine.webview;

import com.pelronor.PageReadyListener;

public class LoadUrlCallback
  implements PageReadyListener
{
  public final MDWebview webview;

  public final String url;

  public LoadUrlCallback(MDWebview webview, String url)
  {
    this.webview = webview;
    this.url = url;
  }

  @Override
  public void onPageReady() {
    if (this.webview.window)
      this.webview.postDelayed(new PageReloadTask(this), 230L);
    else
      this.webview.shouldOverrideUrlLoading(this.url);
  }
}
