package com.belvovik.mobileads.mopubadapter;

import android.content.Context;

import com.belvovik.mobileads.ui.BelvovikBannerView;
import com.mopub.common.util.Views;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;

import java.util.Map;

/**
 * Bridges an Belvovik banner into MoPub mediation; the zone id comes from server extras under the
 * key "adZoneID".
 */
public class BelvovikMoPubBanner extends CustomEventBanner {
    BelvovikBannerView bannerView;

    CustomEventBannerListener listener;

    @Override
    protected void loadBanner(Context context,
                              CustomEventBannerListener listener,
                              Map localExtras,
                              Map serverExtras) {
        this.listener = listener;
        bannerView = new BelvovikBannerView(context);
        bannerView.setZoneId((String) serverExtras.get("adZoneID"));
        bannerView.setAdListener(new BannerAdListener(this));
        bannerView.loadAd();
    }

    @Override
    protected void onInvalidate() {
        Views.removeFromParent(this.bannerView);
        if (this.bannerView != null) {
            // The listener is detached before destroy so that late Belvovik callbacks no longer
            // reach MoPub.
            this.bannerView.setAdListener(null);
            this.bannerView.destroy();
        }
    }
}
