package com.belvovik.mobileads.mopubadapter;

import android.app.Activity;
import android.content.Context;

import com.belvovik.mobileads.ui.BelvovikInterstitial;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

public class BelvovikMoPubInterstitial extends CustomEventInterstitial {
    /**
     * The custom event's interstitial ad. Lets us get rid of it when the ad
     * is invalidated.
     */
    private BelvovikInterstitial interstitial;

    /**
     * The custom event's listener. Lets us forward meaningful events to the
     * MoPub SDK.
     */
    CustomEventInterstitialListener listener;


    /**
     * Held weakly so a cached adapter does not keep the activity alive. Once the activity is
     * collected, showInterstitial does nothing.
     */
    private WeakReference<Activity> activityRef;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map localExtras,
                                    Map serverExtras) {
        this.listener = listener;
        // Belvovik interstitials load and show against an Activity. Any other context fails at once
        // with a configuration error, and no ad is created.
        if (!(context instanceof Activity)) {
            if(this.listener != null)
                this.listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            activityRef = new WeakReference<>((Activity) context);
            this.interstitial = new BelvovikInterstitial();
            this.interstitial.setZoneId((String) serverExtras.get("adZoneID"));
            this.interstitial.setAdListener(new InterstitialAdListener(this));
            this.interstitial.loadAd((Activity)context);
        }
    }

    @Override
    protected void showInterstitial() {
        final Activity activity = activityRef.get();

        if (interstitial != null && activity != null) {
            interstitial.showAd(activity);
        }
    }

    @Override
    protected void onInvalidate() {
        // The listener is cleared first so that callbacks arriving after invalidation do not reach
        // MoPub.
        if (this.interstitial != null) {
            this.interstitial.setAdListener(null);
            this.interstitial.destroy();
        }
    }
}
