package com.belvovik.mobileads.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovik.mobileads.AdUtils;
import com.belvovik.mobileads.MraidListener;
import com.belvovik.mobileads.UrlCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Web view that shows an ad with JavaScript on and an "mraid" object in its page:
 * mraid.open(url), mraid.close(), mraid.useCustomClose(bool) and mraid.supports(feature).
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class MRAIDView extends WebView
{
  private final MraidListener listener;
  private final UrlCallback urlCallback;
  private final boolean interceptLinks;
  private final List<String> supportedFeatures;

  /**
   * Starts loading the ad at once.
   *
   * @param html           the ad's HTML; not read for a video ad
   * @param listener       told when the page is ready, fails or asks to close; may be null
   * @param urlCallback    gets the URLs that the ad opens
   * @param interceptLinks whenever followed links go to urlCallback instead of this view
   * @param isVideo        a video ad, shown from the template.html that
   *                       BelvovikAdView.prepareVideoFiles wrote to the files dir
   */
  public MRAIDView(final Context context,
                   final String html,
                   final String[] supportedFeatures,
                   final MraidListener listener,
                   final UrlCallback urlCallback,
                   final boolean interceptLinks,
                   final boolean isVideo)
  {
    super(context);
    this.listener = listener;
    this.urlCallback = urlCallback;
    this.interceptLinks = interceptLinks;
    this.supportedFeatures = Arrays.asList(supportedFeatures);

    getSettings().setJavaScriptEnabled(true);
    // the video template loads its player script and clip from the files dir
    getSettings().setAllowFileAccess(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
    addJavascriptInterface(new MraidBridge(), "mraid");
    setWebViewClient(new MraidClient());

    if (isVideo)
    {
      loadUrl("file://" + new File(context.getFilesDir(), "template.html").getAbsolutePath());
    }
    else
    {
      loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
  }

  /**
   * Makes this view the content of its Activity.
   */
  public void display()
  {
    ((Activity) getContext()).setContentView(this);
  }

  /**
   * Runs the script in the page, given as a "javascript:" URL.
   */
  public void injectJavaScript(final String script)
  {
    loadUrl(script);
  }

  public void setTransparentBackground(final boolean transparent)
  {
    setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
  }

  private final class MraidClient extends WebViewClient
  {
    @Override
    public void onPageFinished(final WebView view, final String url)
    {
      if (listener != null)
      {
        listener.onReady();
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
    {
      if (listener != null)
      {
        listener.onFailure();
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url)
    {
      if (interceptLinks && urlCallback != null)
      {
        urlCallback.onUrl(url);
        return true;
      }
      return false;
    }
  }

  /**
   * The page's "mraid" object. The page calls it off the main thread, so the work is posted.
   */
  public final class MraidBridge
  {
    @JavascriptInterface
    public void open(final String url)
    {
      AdUtils.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (urlCallback != null)
          {
            urlCallback.onUrl(url);
          }
        }
      });
    }

    @JavascriptInterface
    public void close()
    {
      AdUtils.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null && listener.canClose())
          {
            listener.onClose(MRAIDView.this);
          }
        }
      });
    }

    /**
     * The ad draws its own close control; this view adds none either way.
     */
    @JavascriptInterface
    public void useCustomClose(final boolean useCustomClose)
    {
    }

    @JavascriptInterface
    public boolean supports(final String feature)
    {
      return supportedFeatures.contains(feature);
    }
  }
}
