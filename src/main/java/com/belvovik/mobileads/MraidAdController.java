/*
 * Bridges an MRAID view to an AdEventListener. The constructor builds the view over the given data
 * with link interception on and gives it focus. The view's ready, failure and close callbacks are
 * forwarded to the listener, and ready also sets the public flag. Closing is always allowed, and
 * on close the keyboard is shown for the view held in viewRef.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.view.View;

import com.belvovik.mobileads.mraid.MRAIDView;

import java.lang.ref.WeakReference;

public final class MraidAdController implements MraidListener
{
  private AdEventListener listener;
  public boolean ready;
  public WeakReference<View> viewRef;
  public MRAIDView mraidView;

  public MraidAdController(final Context context,
                           final String data,
                           final String[] supports,
                           final AdEventListener listener,
                           final UrlCallback callback,
                           final boolean isDynamicCreative)
  {
    this.listener = listener;
    final boolean shouldInterceptLinks = true;
    mraidView = new MRAIDView(context, data, supports, this, callback, shouldInterceptLinks, isDynamicCreative);

    // make the MRAID view focusable and give it focus
    mraidView.setFocusable(true);
    mraidView.setFocusableInTouchMode(true);
    mraidView.requestFocus();
  }

  @Override
  public final void onReady()
  {
    ready = true;
    if (listener != null)
    {
      listener.onLoaded();
    }
  }

  @Override
  public final void onFailure()
  {
    if (listener != null)
    {
      listener.onFailed();
    }
  }

  @Override
  public final boolean canClose()
  {
    return true;
  }

  /**
   * Called when MRAID View is going to be closed in order to give life back to banner.
   * @param view original MRAID view
   */
  @Override
  public final void onClose(final MRAIDView view)
  {
    if (listener != null)
    {
      listener.onClosed();
    }
    // viewRef must be set before close, since it is read without a null check; only its target may
    // already be gone.
    final View mainWebViewRef = viewRef.get();
    if (mainWebViewRef != null)
    {
      AdUtils.showKeyboard(mainWebViewRef, view.getContext());
    }
  }
}
