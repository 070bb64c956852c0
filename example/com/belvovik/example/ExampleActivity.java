/*
 * onCreate wires the ad sources in order. The banner becomes the whole content view and loads, and
 * the interstitial loads and shows itself from its own loaded callback. Then a conversion is
 * reported, the mediation adapters load, the dialog opens and the permission request goes out. The
 * banner, interstitial and mediation objects are kept in fields so onDestroy can release all three
 * before the superclass tears the activity down.
 */
package com.belvovik.example;

import android.os.Bundle;

import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.network.BelvovikConversion;
import com.belvovik.mobileads.ui.BelvovikBannerView;
import com.belvovik.mobileads.ui.BelvovikInterstitial;
import com.belvovik.sketch.AboutDialog;
import com.belvovik.sketch.ActivityHelper;
import com.belvovik.sketch.FileHelper;
import com.mopub.mobileads.ExampleMediation;

import java.util.HashMap;

/**
 * An app screen using the SDK: a banner for zone 123, an interstitial for zone 456 shown once it
 * is loaded, and a conversion report; the same zones through the MoPub adapters, with
 * ExampleMediation doing MoPub's part; Sketch's About dialog and its storage permission request.
 * It prints what its listeners hear.
 */
public class ExampleActivity extends ActivityHelper {
    /**
     * Null until onCreate runs, so onDestroy depends on onCreate having completed.
     */
    BelvovikBannerView banner;
    BelvovikInterstitial interstitial;
    final ExampleMediation mediation = new ExampleMediation();

    /** Prints every event with the name of the ad. */
    private static class PrintingListener implements BelvovikListener {
        /**
         * Label put before each printed event, giving lines such as "banner: loaded" or
         * "interstitial: failed to load, " plus the error message.
         */
        final String ad;

        PrintingListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            System.out.println(ad + ": loaded");
        }

        @Override
        public void onAdFailedToLoad(BelvovikError error) {
            System.out.println(ad + ": failed to load, " + error.getErrorMessage());
        }

        @Override
        public void onAdOpened() {
            System.out.println(ad + ": opened");
        }

        @Override
        public void onAdClosed() {
            System.out.println(ad + ": closed");
        }

        @Override
        public void onAdLeftApplication() {
            System.out.println(ad + ": left the application");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        banner = new BelvovikBannerView(this);
        banner.setZoneId("123");
        banner.setAdListener(new PrintingListener("banner"));
        setContentView(banner);
        banner.loadAd();

        interstitial = new BelvovikInterstitial();
        interstitial.setZoneId("456");
        // The subclass still prints through super, then shows the ad; BelvovikInterstitial stores
        // adInfo before calling onAdLoaded, so showAd finds the ad ready.
        interstitial.setAdListener(new PrintingListener("interstitial") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.showAd(ExampleActivity.this);
            }
        });
        interstitial.loadAd(this);

        HashMap<String, String> extras = new HashMap<>();
        extras.put("plan", "pro");
        // Reports 42 and "signup" with one extra, plan=pro.
        new BelvovikConversion(this).reportConversion(42, "signup", extras);

        mediation.load(this);

        AboutDialog about = new AboutDialog(this);
        about.show();
        // isShowing is read straight after show, so the line reports the dialog's state at that
        // moment.
        System.out.println("about dialog: " + (about.isShowing() ? "shown" : "not shown"));
        requestFilePermission(ActivityHelper.REQUEST_SAVE, new FileHelper.MyCallback() {
            @Override
            public void returning(int requestCode) {
                System.out.println("storage permission: granted for request " + requestCode);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // All three ad objects are released before super.onDestroy, while the activity still
        // exists.
        banner.destroy();
        interstitial.destroy();
        mediation.invalidate();
        super.onDestroy();
    }
}
