/*
 * Adapts Belvovik's callback interface to MoPub's interstitial listener. BelvovikMoPubInterstitial
 * creates one of these per load and passes itself in. Each callback reads the adapter's listener
 * field at the moment it fires and translates the Belvovik event into the matching MoPub call.
 */
package com.belvovik.mobileads.mopubadapter;

import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Forwards Belvovik interstitial events to MoPub's interstitial listener. Each forward is skipped
 * when the adapter has no listener.
 */
final class InterstitialAdListener implements BelvovikListener {
    /**
     * Holds the adapter rather than its listener, so every callback sees whatever listener the
     * adapter holds at that moment, null included.
     */
    final BelvovikMoPubInterstitial interstitial;

    InterstitialAdListener(BelvovikMoPubInterstitial belvovikMoPubInterstitial) {
        super();
        this.interstitial = belvovikMoPubInterstitial;
    }

    @Override
    public final void onAdLoaded() {
        // Loaded only tells MoPub the ad is ready; it is shown later, when MoPub calls
        // showInterstitial on the adapter.
        if (this.interstitial.listener != null) {
            this.interstitial.listener.onInterstitialLoaded();
        }
    }

    @Override
    public final void onAdFailedToLoad(BelvovikError belvovikError) {
        // A null error throws NullPointerException at the switch below, before MoPub is told
        // anything.
        MoPubErrorCode moPubErrorCode;
        // Same mapping as in the banner listener: each Belvovik error kind goes to the closest MoPub
        // code, and anything else to UNSPECIFIED. Keep both in step when a kind is added.
        switch (belvovikError) {
            case ALREADY_DISPLAYED: {
                moPubErrorCode = MoPubErrorCode.CANCELLED;
                break;
            }
            case NETWORK_FAILURE: {
                moPubErrorCode = MoPubErrorCode.NETWORK_INVALID_STATE;
                break;
            }
            case NOT_READY: {
                moPubErrorCode = MoPubErrorCode.WARMUP;
                break;
            }
            case NO_AD: {
                moPubErrorCode = MoPubErrorCode.NO_FILL;
                break;
            }
            case NO_NETWORK: {
                moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
                break;
            }
            case REQUEST_FAILED: {
                moPubErrorCode = MoPubErrorCode.INTERNAL_ERROR;
                break;
            }
            default: {
                moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
            }
        }
        if (this.interstitial.listener != null) {
            this.interstitial.listener.onInterstitialFailed(moPubErrorCode);
        }
    }

    /**
     * Opened maps to MoPub's shown event, and closed maps to dismissed.
     */
    @Override
    public final void onAdOpened() {
        if (this.interstitial.listener != null) {
            this.interstitial.listener.onInterstitialShown();
        }
    }

    @Override
    public final void onAdClosed() {
        if (this.interstitial.listener != null) {
            this.interstitial.listener.onInterstitialDismissed();
        }
    }

    @Override
    public final void onAdLeftApplication() {
        // Leaving the app is reported to MoPub as two events, first a click and then a leave, each
        // behind its own null check.
        if (this.interstitial.listener != null) {
            this.interstitial.listener.onInterstitialClicked();
        }
        if (this.interstitial.listener != null) {
            this.interstitial.listener.onLeaveApplication();
        }
    }

}
