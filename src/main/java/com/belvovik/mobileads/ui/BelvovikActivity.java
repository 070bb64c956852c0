/*
 * Full-screen host for an MRAID ad. The launching intent carries an AdInfo parcel and the opener's
 * view hash. initAd builds an MraidAdController from the ad's html and the supported features. It
 * also passes one callback that displays the ad when loaded and finishes the activity on failure
 * or close, and one that hands clicked URLs to UrlLauncher. A static field records the live
 * instance for isActive. onDestroy broadcasts a closed event suffixed with the view hash.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belvovik.mobileads.AdEventListener;
import com.belvovik.mobileads.AdUtils;
import com.belvovik.mobileads.BelvovikAdView;
import com.belvovik.mobileads.ManagerContext;
import com.belvovik.mobileads.MraidAdController;
import com.belvovik.mobileads.UrlCallback;
import com.belvovik.mobileads.UrlLauncher;
import com.belvovik.mobileads.models.AdInfo;

import java.lang.ref.WeakReference;

public final class BelvovikActivity extends Activity {
    private final int hash = this.hashCode();
    protected final String tag = this.getClass().getSimpleName() + "("+hash+")";

    MraidAdController controller;

    /**
     * Set in onCreate and cleared in onDestroy; isActive reads only this.
     */
    static BelvovikActivity current;
    int viewHash;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BelvovikActivity.current = this;
        initAd();
    }

    private void initAd() {
        AdInfo adInfo = getIntent().getParcelableExtra(BelvovikAdView.class.getSimpleName());
        // Defaults to 0 when the extra is missing, so the closed broadcast would then end in "0".
        viewHash = getIntent().getIntExtra("view_hash_extra", 0);

        AdEventListener adEventListener = new AdEventListener() {
            @Override
            public final void onLoaded() {
                // keep a reference for the hosting activity before displaying the ad
                if (controller.ready) {
                    Context context = controller.mraidView.getContext();
                    controller.viewRef = new WeakReference<>(AdUtils.hideKeyboard((Activity) context));
                    controller.mraidView.display();
                }
            }

            @Override
            public final void onFailed() {
                // onDestroy then tells the opener that the ad closed
                BelvovikActivity.this.finish();
            }

            @Override
            public final void onClosed() {
                BelvovikActivity.this.finish();
            }
        };
        String[] features = BelvovikAdView.suportedFeaturesList.toArray(new String[BelvovikAdView.suportedFeaturesList.size()]);
        // If the intent has no AdInfo extra, adInfo is null and reading its html throws here.
        controller = new MraidAdController(this, adInfo.html, features, adEventListener, callback, adInfo.isVideo);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent first, so initAd reads the new extras rather than rebuilding the
        // previous ad.
        this.setIntent(intent);
        initAd();
    }

    @Override
    protected final void onPause() {
        if (controller != null && controller.mraidView != null) {
            // Pauses the player with id vid1 in the ad page, and onResume plays it again. Both are
            // skipped until a controller with a view exists.
            controller.mraidView.injectJavaScript("javascript: videojs('vid1').pause();");
        }
        super.onPause();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (controller != null && controller.mraidView != null) {
            controller.mraidView.injectJavaScript("javascript: videojs('vid1').play();");
        }
    }


    @Override
    protected final void onDestroy() {
        super.onDestroy();
        BelvovikActivity.current = null;
        // Sent after current is cleared, so a listener that checks isActive already sees false.
        broadcastEvent("com.belvovik.mobileads.mraid.MRAIDBrowser.closed");
    }

    public static boolean isActive() {
        return current != null;
    }

    /**
     * A field initializer, so it exists before onCreate calls initAd, which passes it to the
     * controller.
     */
    private UrlCallback callback = new UrlCallback() {
        public final void onUrl(String url) {
            ManagerContext context = new ManagerContext(BelvovikActivity.this, BelvovikAdView.suportedFeaturesList);
            // Builds a fresh ManagerContext and UrlLauncher for each URL and passes the opener's
            // view hash along.
            new UrlLauncher(BelvovikActivity.this, context).handleUrl(url, viewHash);
        }
    };

    final void broadcastEvent(String action) {
        // Appends the hash to the action, so "com.belvovik.mobileads.mraid.MRAIDBrowser.closed" with
        // hash 1234 becomes "com.belvovik.mobileads.mraid.MRAIDBrowser.closed1234".
        Intent intent = new Intent(action + viewHash);
        // Sent through LocalBroadcastManager, so it stays within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
