/*
 * Shows a single banner ad. loadAd picks a zone, checks it and starts an AdRequestTask whose
 * callback passes the result to onAdReceived, which stores the AdInfo, tells the listeners and
 * calls showAd to swap in a new MRAIDView. A PausableTimer calls loadAd again each time it
 * finishes: its interval starts at REFRESH_RATE_DEFAULT seconds and takes the server's rate unless
 * a rate is already set, and onPaused and onResumed pause and resume it. Events reach the one
 * external listener through internalAdListener, which init registers with the base class.
 * onSaveInstanceState packs the refresh settings, the time left on the timer and the current
 * AdInfo into a SavedState, so onRestoreInstanceState can rebuild the timer and show the same ad
 * without a new request.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikAdView;
import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikException;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.AdRequestTask;
import com.belvovik.mobileads.MraidListener;
import com.belvovik.mobileads.PausableTimer;
import com.belvovik.mobileads.PausableTimer.TimerCallback;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.mraid.MRAIDView;

import java.io.IOException;

public final class BelvovikBannerView extends BelvovikAdView {

    /**
     * Read by onResumed and setAutoRefreshEnabled; while false, a paused timer is not resumed.
     */
    boolean autoRefreshEnabled = true;
    /**
     * Seconds between refreshes; REFRESH_RATE_FROM_SERVER means no rate is set yet, so the first
     * onAdReceived adopts the server's value.
     */
    int autoRefreshRate = REFRESH_RATE_FROM_SERVER;

    public static final int REFRESH_RATE_DEFAULT = 60;
    /**
     * Negative, so onRestoreInstanceState's greater-than-zero test skips it and never builds a
     * timer from it.
     */
    public static final int REFRESH_RATE_FROM_SERVER = -1;

    /**
     * The only external listener, set by setAdListener; it may be null, so every forward checks it
     * first.
     */
    BelvovikListener adListener;

    private MRAIDView mraidView;
    AdInfo adInfo;
    PausableTimer autoRefreshTimer;

    /** MRAID processing **/
    private MraidListener bannerMraidListener = new MraidListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onFailure() {

        }

        // A close from the MRAID view goes straight to the external listener rather than through
        // the base class listeners.
        @Override
        public void onClose(MRAIDView mraidView) {
            if(adListener != null) {
                adListener.onAdClosed();
            }
        }

        @Override
        public boolean canClose() {
            return false;
        }
    };

    /**
     * Each finish of the refresh timer asks for a new ad; loadAd itself drops the request while
     * paused with an ad ready, or while a request that has not expired is still running.
     */
    TimerCallback refreshCallback = new TimerCallback() {
        @Override
        public void onFinish() {
            loadAd();
        }
    };

    public BelvovikBannerView(Context context) {
        super(context);
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * In the layout editor only a static placeholder is inflated and no listener is wired, so no
     * ad code runs in previews.
     */
    private void init() {

        if(isInEditMode()){
            LayoutInflater.from(getContext()).inflate(R.layout.banner_placeholder, this);
        } else {
            // Lets base-class notifications, such as the onAdLoaded loop and notifyOfError, reach
            // adListener.
            addAdListener(internalAdListener);
        }
    }

    /**
     * Load Ad from server
     *
     * do not reload if an ad is already prepared and the view is paused
     */
    public final void loadAd() {

        String zoneId;
        // In test mode a fixed zone replaces the configured one.
        if (Belvovik.isTestMode()) {
            zoneId = "1252992";
        } else {
            zoneId = getZoneId();
        }
        /**
         * Check zone id format
         */
        if(!isZoneIdValid(zoneId)){
            // An invalid zone ends the call before any timer or request is created.
            Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
            return;
        }

        // The first valid call creates a timer of 60 * 1000 = 60000 ms; it is not started here,
        // and setAutoRefreshRate later replaces it with the server's interval.
        if (autoRefreshTimer == null) {
            autoRefreshTimer = new PausableTimer(refreshCallback, REFRESH_RATE_DEFAULT * 1000);
        }

        // Keeps a prepared ad on screen while the view is paused, so a timer that finishes during
        // a pause does not fetch a replacement.
        if (hasAdReady() && isPaused()) {
            return;
        }

        // At most one request runs at a time: a live one makes this call do nothing, and an
        // expired one is cancelled and replaced.
        if (loadingThread != null) {

            if (!loadingThread.isExpired()) {
                return;
            }
            loadingThread.cancel(true);
        }


        // getContext() must be an Activity, otherwise this cast throws ClassCastException.
        loadingThread = new AdRequestTask((Activity) getContext(), String.class);
        loadingThread.callback = new AdRequestTask.TaskCallback<AdInfo>() {
            @Override
            public void run() {
                // Cleared first, so the next loadAd can start a request even when this result is
                // dropped or fails.
                loadingThread = null;
                // A view destroyed while the request ran ignores the answer.
                if (isDestroyed()) {
                    return;
                }
                if (result == null) {
                    onAdFailedToLoad(new BelvovikException("Failed to load Ad"));
                    return;
                }
                try {
                    // Video files are prepared before display; an IOException there, or the
                    // BelvovikException onAdReceived throws for empty html, is reported as a load
                    // failure.
                    if (result.isVideo)
                        prepareVideoFiles(result.html, getContext());
                    onAdReceived(result);
                } catch (BelvovikException | IOException e) {
                    onAdFailedToLoad(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                super.onFailed(e);
                loadingThread = null;
                if (isDestroyed()) {
                    return;
                }
                // Any request exception is wrapped, so listeners receive it as a BelvovikError
                // through onAdFailedToLoad.
                onAdFailedToLoad(new BelvovikException(e.toString()));

            }


        };

        //Start the request for the zone
        loadingThread.execute(zoneId);


    }

    /**
     * When ad is ready, prepare webview
     */
    @Override
    public final void showAd() {

        // The old view is removed from the layout and then destroyed only after the new one has
        // been added.
        //Keep the current view so it can be destroyed after replacing it
        MRAIDView oldMraidView = mraidView;

        if (adInfo != null) {
            String[] suportedFeaturesArray = suportedFeaturesList.toArray(new String[suportedFeaturesList.size()]);
            mraidView =
                    new MRAIDView(getContext(), adInfo.html, suportedFeaturesArray,
                            bannerMraidListener, mraidNativeFeatureListener, false, adInfo.isVideo);
            mraidView.setTransparentBackground(true);
        }
        //Clear old views
        removeAllViews();
        if (mraidView != null) {

            // The width fills the parent, and the height is fixed to the banner_height dimension
            // in pixels.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.banner_height));
            addView(mraidView, params);
        }

        //Destroy old webview if it exists
        if (oldMraidView != null) {
            oldMraidView.destroy();
        }


    }

    @Override
    public final void onPaused() {
        // Only a running timer is paused, so its remaining time is kept for onResumed.
        if (autoRefreshTimer != null) {
            if (autoRefreshTimer.timer.isRunning()) {
                autoRefreshTimer.timer.pause();
            }
        }
    }

    @Override
    public final void onResumed() {
        // Refresh that is turned off stays stopped across a resume, and a timer that is already
        // running is left alone.
        if (autoRefreshEnabled && autoRefreshTimer != null) {
            if (!autoRefreshTimer.timer.isRunning()) {
                autoRefreshTimer.timer.resume();
            }
        }
    }

    @Override
    public final void onAdReceived(AdInfo response) throws BelvovikException {

        /**
         * If auto refresh rate is not set yet then take the value from server
         */
        if (autoRefreshRate == REFRESH_RATE_FROM_SERVER) {
            // This runs before the html check, so even a rejected response can set the interval.
            setAutoRefreshRate(response.refreshRate);
        }


        // Missing or empty html throws; loadAd's callback catches it and reports a failure, and
        // the previous adInfo stays in place.
        if (response.html == null || response.html.isEmpty()) {
            throw new BelvovikException();
        } else {
            adInfo = response;
            // hasAdReady lets loadAd skip refreshes while the view is paused.
            hasAdReady = true;
            // The loop covers every registered listener, including internalAdListener, which
            // passes the event on to adListener.
            for (BelvovikListener listener : belvovikListeners) {
                listener.onAdLoaded();
            }
            showAd();
        }
    }

    @Override
    public final void onDestroyed() {
        // The timer is nulled so that onPaused, onResumed and setAutoRefreshEnabled skip it
        // afterwards.
        if (autoRefreshTimer != null) {
            autoRefreshTimer.destroy();
            autoRefreshTimer = null;
        }

        removeAdListener(internalAdListener);

        if (mraidView != null) {
            mraidView.destroy();
        }


    }

    /**
     * Reports a failed load to the listeners with the error kind of the exception.
     */
    private void onAdFailedToLoad(Exception e) {
        notifyOfError(getBelvovikErrorFrom(e));
    }

    /**
     * Set external listener
     * @param listener
     */
    public final void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }


    /**
     * Called from SDK to activate or deactivate auto refreshing mechanism
     * @param enabled
     */
    final void setAutoRefreshEnabled(boolean enabled) {
        // Only a change has an effect, and while paused the timer is left untouched so onResumed
        // decides later.
        if (autoRefreshEnabled != enabled) {
            autoRefreshEnabled = enabled;
            if (autoRefreshEnabled && !isPaused() && autoRefreshTimer != null) {
                autoRefreshTimer.start();
            } else if (!autoRefreshEnabled && !isPaused() && autoRefreshTimer != null) {
                autoRefreshTimer.pause();
            }
        }
    }

    /**
     * Called from SDK to change timer refresh
     * @param seconds in sec
     */
    private void setAutoRefreshRate(int seconds) {
        if (autoRefreshRate != seconds) {
            // A rate of 0 turns refreshing off and keeps the old rate and timer.
            if (seconds == 0) {
                setAutoRefreshEnabled(false);
            } else {
                autoRefreshRate = seconds;
                // The old timer, if any (the base class's loadAd(String) creates none), is
                // destroyed and replaced by one of seconds * 1000 ms, for example 30 becomes
                // 30000 ms.
                if (autoRefreshTimer != null)
                    autoRefreshTimer.destroy();
                autoRefreshTimer = new PausableTimer(refreshCallback, seconds * 1000);
                // The new timer starts at once only when refresh is enabled.
                if (autoRefreshEnabled)
                    autoRefreshTimer.start();
            }
        }
    }

    @Override
    public final void destroy() {
        super.destroy();
    }

    /**
     * Use to prepare data during activity lifecycle
     */

    private static class SavedState extends BaseSavedState {

        AdInfo adInfo;
        boolean autoRefreshEnabled;
        boolean paramsSaved = false;
        int refreshRate;
        long timeRemaining;

        public static final Creator CREATOR = new Creator() {
            public BelvovikBannerView.SavedState createFromParcel(Parcel in) {
                return new BelvovikBannerView.SavedState(in);
            }

            public BelvovikBannerView.SavedState[] newArray(int size) {
                return new BelvovikBannerView.SavedState[size];
            }
        };


        /**
         * Fields are read in the order writeToParcel writes them: flag byte, rate, remaining
         * milliseconds, then AdInfo.
         */
        private SavedState(Parcel in) {
            super(in);
            autoRefreshEnabled = in.readByte() != 0;
            refreshRate = in.readInt();
            timeRemaining = in.readLong();
            adInfo = in.readParcelable(AdInfo.class.getClassLoader());
            paramsSaved = true;
        }

        private SavedState(Parcelable superState, BelvovikBannerView belvovikBannerView) {
            super(superState);

            autoRefreshEnabled = belvovikBannerView.autoRefreshEnabled;
            refreshRate = belvovikBannerView.autoRefreshRate;
            // With no timer, 0 is saved as the remaining time.
            timeRemaining = belvovikBannerView.autoRefreshTimer != null ? belvovikBannerView.autoRefreshTimer.timer.getTimeLeft() : 0;
            adInfo = belvovikBannerView.adInfo;
            paramsSaved = true;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (autoRefreshEnabled ? 1 : 0));
            dest.writeInt(refreshRate);
            dest.writeLong(timeRemaining);
            dest.writeParcelable(adInfo, flags);
        }

    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new BelvovikBannerView.SavedState(superState, this);

    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Null or any other Parcelable goes to the superclass unchanged.
        if (!(state instanceof BelvovikBannerView.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        BelvovikBannerView.SavedState ss = (BelvovikBannerView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (!ss.paramsSaved) {
            throw new IllegalStateException("No params, nothing to restore");
        }
        // The flag is restored first and may start or pause the current timer before it is
        // replaced below.
        setAutoRefreshEnabled(ss.autoRefreshEnabled);
        // A rate of REFRESH_RATE_FROM_SERVER (saved before the first answer) keeps the timer.
        if (ss.refreshRate > 0) {
            autoRefreshRate = ss.refreshRate;
            // The timer is rebuilt with the saved remaining time, so the refresh continues where
            // it stopped instead of restarting the full interval. The one it replaces is destroyed.
            if (autoRefreshTimer != null)
                autoRefreshTimer.destroy();
            // For example, a saved rate of 30 with 12000 ms remaining passes 30000 and 12000 to
            // the new timer.
            autoRefreshTimer = new PausableTimer(refreshCallback, ss.refreshRate * 1000, ss.timeRemaining);
            if (ss.autoRefreshEnabled) {
                autoRefreshTimer.start();
            }
        }

        if (ss.adInfo != null) {
            // A running request is cancelled so its answer cannot replace the restored ad.
            if (loadingThread != null) {
                loadingThread.cancel(true);
                loadingThread = null;
            }
            adInfo = ss.adInfo;
            // The saved ad is displayed without a network request.
            showAd();
        }
    }

    /**
     * Internal listener forwarding ad events to the external listener
     */
    private final BelvovikListener internalAdListener = new BelvovikListener() {
        @Override
        public void onAdLoaded() {

            // Only onAdLoaded is dropped after destroy; the other events still reach adListener.
            if(isDestroyed() || adListener == null)return;

            adListener.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(BelvovikError error) {

            if(adListener == null)return;

            adListener.onAdFailedToLoad(error);
        }

        @Override
        public void onAdOpened() {

            if(adListener == null)return;

            adListener.onAdOpened();
        }

        @Override
        public void onAdClosed() {

            if(adListener == null)return;

            adListener.onAdClosed();
        }

        @Override
        public void onAdLeftApplication() {

            if(adListener == null)return;

            adListener.onAdLeftApplication();
        }
    };

}
