/*
 * WebView whose loadAssetsUrl resolves a relative path against the app's bundled assets.
 */
package com.eltator.pyramidui;

import android.content.Context;
import android.webkit.WebView;

public class PRWebView extends WebView {
  public PRWebView(Context context) {
    super(context);
  }

  public void loadAssetsUrl(String url) {
    loadUrl("file:///android_asset/" + url);
  }
}
