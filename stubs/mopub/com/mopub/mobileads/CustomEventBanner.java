// Stand-in for the MoPub mediation SDK (no served version holds custom events): only what the
// Belvovik adapters use. Compiled for the adapters, kept out of the SDK's jar.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/** A banner network that MoPub mediation loads by class name. */
public abstract class CustomEventBanner {

    /** How the network's banner reports back to MoPub. */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerExpanded();

        void onBannerCollapsed();

        void onBannerClicked();

        void onLeaveApplication();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener listener, Map localExtras, Map serverExtras);

    protected abstract void onInvalidate();
}
