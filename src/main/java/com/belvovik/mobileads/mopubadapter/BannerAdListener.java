package com.belvovik.mobileads.mopubadapter;

import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Forwards Belvovik banner events to MoPub's banner listener. Each forward first checks the
 * adapter's listener for null, and drops the event if there is none.
 */
final class BannerAdListener implements BelvovikListener {
    final BelvovikMoPubBanner banner;

    BannerAdListener(BelvovikMoPubBanner belvovikMoPubBanner) {
        super();
        this.banner = belvovikMoPubBanner;
    }

    @Override
    public final void onAdLoaded() {
        if (this.banner.listener != null) {
            // Passes the Belvovik view itself, which MoPub then shows as the banner.
            this.banner.listener.onBannerLoaded(this.banner.bannerView);
        }
    }

    @Override
    public final void onAdFailedToLoad(BelvovikError belvovikError) {
        MoPubErrorCode moPubErrorCode;
        // Maps each Belvovik error kind to the closest MoPub code. Any kind not listed becomes
        // UNSPECIFIED.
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
        if (this.banner.listener != null) {
            this.banner.listener.onBannerFailed(moPubErrorCode);
        }
    }

    @Override
    public final void onAdOpened() {
        if (this.banner.listener != null) {
            this.banner.listener.onBannerExpanded();
        }
    }

    @Override
    public final void onAdClosed() {
        if (this.banner.listener != null) {
            this.banner.listener.onBannerCollapsed();
        }
    }

    @Override
    public final void onAdLeftApplication() {
        if (this.banner.listener != null) {
            this.banner.listener.onBannerClicked();
        }
        if (this.banner.listener != null) {
            this.banner.listener.onLeaveApplication();
        }
    }

}
