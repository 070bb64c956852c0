// Plays MoPub mediation's part in the example (MoPub itself is the stand-in in stubs/mopub): it
// creates the Belvovik adapters from their class names, loads them with the zone in the server
// extras, shows the interstitial once it is loaded and invalidates both at the end. It sits in
// MoPub's package, as the adapters' methods are protected; its listeners print what they hear.
package com.mopub.mobileads;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.Map;

public final class ExampleMediation {
    private CustomEventBanner banner;
    private CustomEventInterstitial interstitial;

    private final CustomEventBanner.CustomEventBannerListener bannerListener = new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) { print("banner: loaded, view " + bannerView.getClass().getSimpleName()); }
        public void onBannerFailed(MoPubErrorCode errorCode) { print("banner: failed, " + errorCode); }
        public void onBannerExpanded() { print("banner: expanded"); }
        public void onBannerCollapsed() { print("banner: collapsed"); }
        public void onBannerClicked() { print("banner: clicked"); }
        public void onLeaveApplication() { print("banner: left the application"); }
    };

    private final CustomEventInterstitial.CustomEventInterstitialListener interstitialListener = new CustomEventInterstitial.CustomEventInterstitialListener() {
        public void onInterstitialLoaded() {
            print("interstitial: loaded");
            interstitial.showInterstitial();
        }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { print("interstitial: failed, " + errorCode); }
        public void onInterstitialShown() { print("interstitial: shown"); }
        public void onInterstitialDismissed() { print("interstitial: dismissed"); }
        public void onInterstitialClicked() { print("interstitial: clicked"); }
        public void onLeaveApplication() { print("interstitial: left the application"); }
    };

    /** Loads a banner for zone 123 and an interstitial for zone 456 through the adapters. */
    public void load(Activity activity) {
        Map<String, String> noExtras = Collections.emptyMap();
        banner = (CustomEventBanner) create("com.belvovik.mobileads.mopubadapter.BelvovikMoPubBanner");
        banner.loadBanner(activity, bannerListener, noExtras, Collections.singletonMap("adZoneID", "123"));
        interstitial = (CustomEventInterstitial) create("com.belvovik.mobileads.mopubadapter.BelvovikMoPubInterstitial");
        interstitial.loadInterstitial(activity, interstitialListener, noExtras, Collections.singletonMap("adZoneID", "456"));
    }

    public void invalidate() {
        banner.onInvalidate();
        interstitial.onInvalidate();
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No custom event " + className, e);
        }
    }

    private static void print(String event) {
        System.out.println("mopub " + event);
    }
}
