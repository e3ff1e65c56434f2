/*
 * Runnable posted by LoadUrlCallback that, when run, loads the owner's URL with headers on its
 * webview.
 */
package com.pelronor.hybird.md.engine.webview;

public class PageReloadTask
  implements Runnable
{
  public final LoadUrlCallback owner;

  public PageReloadTask(LoadUrlCallback owner)
  {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.webview.loadUrlWithHeader(this.owner.url);
  }
}
