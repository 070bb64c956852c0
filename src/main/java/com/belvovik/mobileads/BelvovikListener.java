package com.belvovik.mobileads;

/**
 * Ad events delivered to the app.
 */
public interface BelvovikListener
{
  void onAdLoaded();

  void onAdFailedToLoad(final BelvovikError error);

  void onAdOpened();

  void onAdClosed();

  void onAdLeftApplication();
}
