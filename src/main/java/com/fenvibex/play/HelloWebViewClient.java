/*
 * Loads every requested URL in the same WebView and returns true, so link navigation never leaves
 * it.
 */
package com.fenvibex.play;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelloWebViewClient extends WebViewClient 
{
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) 
  {
      view.loadUrl(url);
      return true;
  }
}
