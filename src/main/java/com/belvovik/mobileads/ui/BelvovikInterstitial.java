/*
 * loadAd runs an AdRequestTask whose callback wraps the answer in AdInfo, prepares video files
 * when needed and stores it. showAd registers closeReceiver for two local broadcast actions ending
 * in instanceHash, then starts BelvovikActivity with the ad, the hash and the zone. The receiver
 * turns the closed action into onAdClosed and any other matching action into onAdLeftApplication.
 * adInfo is only ever set here, never cleared, so a loaded ad can be shown again.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvovik.mobileads.AdRequestTask;
import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikAdView;
import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikException;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.myNetworkCallback;
import com.belvovik.mobileads.models.AdInfo;

/**
 * Full-screen ad: loadAd fetches it for the zone, showAd shows it in BelvovikActivity.
 */
public final class BelvovikInterstitial {
    /** Suffix of the broadcast actions BelvovikActivity sends back to this interstitial. */
    private final int instanceHash = hashCode();

    private String zoneId;
    private BelvovikListener adListener;
    private AdInfo adInfo;
    /**
     * Non-null only while a request is pending; cleared by either callback or by destroy.
     */
    private AdRequestTask loadingThread;
    /**
     * Non-null exactly while closeReceiver is registered, which lets unregisterCloseReceiver be
     * called at any time.
     */
    private Context receiverContext;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + instanceHash)) {
                // Unregistering first means only one closed event is reported per show.
                unregisterCloseReceiver();
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            } else if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        }
    };

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }

    /**
     * Loads an ad for the zone, or for the fixed test zone in test mode.
     */
    public void loadAd(final Activity activity) {
        // In test mode the request ignores zoneId, yet showAd still puts zoneId in the intent.
        // With zoneId "456", the request uses "1252992" while the intent carries "456".
        String zone = Belvovik.isTestMode() ? "1252992" : zoneId;
        if (!BelvovikAdView.isZoneIdValid(zone)) {
            Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
            // An invalid zone only logs; the listener gets no callback.
            return;
        }

        loadingThread = new AdRequestTask(activity, String.class);
        loadingThread.callback = new myNetworkCallback() {
            @Override
            public void onSuccess(String url, String body, int refreshRate, boolean isXml) {
                // Cleared first so a later destroy does not cancel a task that has already
                // finished.
                loadingThread = null;
                AdInfo loaded = new AdInfo(url, body, refreshRate, isXml);
                try {
                    // An empty or null body takes the error path; a previously loaded adInfo is
                    // kept.
                    if (loaded.html == null || loaded.html.isEmpty()) {
                        throw new BelvovikException();
                    }
                    // a video ad is shown from the files prepared here
                    if (loaded.isVideo) {
                        BelvovikAdView.prepareVideoFiles(loaded.html, activity);
                    }
                    adInfo = loaded;
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                } catch (Exception ex) {
                    // Calls this callback's own onError, so the listener receives
                    // onAdFailedToLoad.
                    onError(BelvovikAdView.getBelvovikErrorFrom(ex));
                }
            }

            @Override
            public void onError(BelvovikError error) {
                loadingThread = null;
                notifyOfError(error);
            }
        };
        loadingThread.execute(zone);
    }

    /**
     * Shows the loaded ad in BelvovikActivity.
     */
    public void showAd(Activity activity) {
        if (adInfo == null) {
            // Show failures are also reported through onAdFailedToLoad.
            notifyOfError(BelvovikError.NOT_READY);
        } else if (BelvovikActivity.isActive()) {
            notifyOfError(BelvovikError.ALREADY_DISPLAYED);
        } else {
            // Drops any earlier registration so the receiver is never registered twice.
            unregisterCloseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + instanceHash);
            filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + instanceHash);
            // The application context keeps the registration independent of the activity passed
            // in.
            receiverContext = activity.getApplicationContext();
            LocalBroadcastManager.getInstance(receiverContext).registerReceiver(closeReceiver, filter);

            Intent intent = new Intent(activity, BelvovikActivity.class);
            intent.putExtra(BelvovikAdView.class.getSimpleName(), adInfo);
            intent.putExtra("view_hash_extra", instanceHash);
            intent.putExtra(BelvovikAdView.AD_ZONE_TAG, zoneId);
            activity.startActivity(intent);
            if (adListener != null) {
                // Reported right after startActivity is requested, before the activity has
                // appeared.
                adListener.onAdOpened();
            }
        }
    }

    /**
     * Stops listening and cancels a running load.
     */
    public void destroy() {
        // Both steps check for null first, so destroy can be called repeatedly or before any load.
        unregisterCloseReceiver();
        if (loadingThread != null) {
            loadingThread.cancel(true);
            loadingThread = null;
        }
    }

    private void notifyOfError(BelvovikError error) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(error);
        }
    }

    private void unregisterCloseReceiver() {
        if (receiverContext != null) {
            LocalBroadcastManager.getInstance(receiverContext).unregisterReceiver(closeReceiver);
            receiverContext = null;
        }
    }
}
