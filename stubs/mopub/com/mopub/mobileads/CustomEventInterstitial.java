// Stand-in for the MoPub mediation SDK (no served version holds custom events): only what the
// Belvovik adapters use. Compiled for the adapters, kept out of the SDK's jar.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/** An interstitial network that MoPub mediation loads by class name. */
public abstract class CustomEventInterstitial {

    /** How the network's interstitial reports back to MoPub. */
    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialDismissed();

        void onInterstitialClicked();

        void onLeaveApplication();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map localExtras, Map serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
