package com.belvovik.mobileads.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser for an ad's click-through URL ("extra_url"). When it closes it tells the view
 * that opened it ("view_hash_extra") with a local broadcast.
 */
public final class MRAIDBrowser extends Activity
{
  private int viewHash;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected final void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    viewHash = getIntent().getIntExtra("view_hash_extra", 0);

    final WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // links open inside the browser
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("extra_url"));
  }

  @Override
  protected final void onDestroy()
  {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + viewHash));
  }
}
