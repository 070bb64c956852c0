/*
 * Base Android view for one ad slot: it loads an ad for a zone id on a background task, tracks
 * whether the view is actually visible, and tells registered listeners about load, failure, open,
 * close and left-app events. Visibility drives pausing: a 5-second timer and a global-layout
 * listener both run one check on the UI thread, which flips the shared paused flag under
 * stateLock, registers or unregisters a per-instance local broadcast receiver, and calls the
 * subclass's onResumed or onPaused. A loaded ad reaches the subclass through onAdReceived, and a
 * video ad first has its XML, script, media file and an HTML template written into the app's files
 * directory. destroy removes the layout listener, clears the listeners, unregisters the receiver
 * and stops the timer.
 */
package com.belvovik.mobileads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.mraid.MRAIDView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BelvovikAdView extends FrameLayout {
    public static final String AD_ZONE_TAG = "com.belvovik.mobileads.AD_ZONE_TAG";
    /**
     * Captured once at construction; it is appended to the broadcast action names so each view
     * only gets the close and left-app broadcasts meant for it, and it is passed to
     * UrlLauncher.handleUrl along with each URL.
     */
    final int instanceHash = hashCode();
    public final String TAG = getClass().getSimpleName() + "(" + instanceHash + ")";

    private String zoneId;

    final Object stateLock = new Object();
    /**
     * Starts true so that the first visible timer tick or layout pass takes the resume branch,
     * which registers closeReceiver and calls onResumed.
     */
    volatile boolean paused = true;
    private boolean destroyed = false;
    /**
     * Tracks whether closeReceiver is registered so that unregisterCloseReceiver only calls
     * unregister after a registration has happened.
     */
    boolean receiverRegistered = false;

    BroadcastReceiver closeReceiver;
    PausableTimer refreshTimer;
    PausableTimer.TimerCallback refreshListener;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public List<BelvovikListener> belvovikListeners = new ArrayList<>();
    public UrlCallback mraidNativeFeatureListener;
    /**
     * Shared by every instance and filled once by the static block; createMraidView passes it to
     * MRAIDView as an array, and onUrl passes it to ManagerContext.
     */
    public final static ArrayList<String> suportedFeaturesList = new ArrayList<String>();
    public AdRequestTask loadingThread;
    /**
     * Set only by notifyThatAdIsReady; volatile so that a read on another thread sees the write.
     */
    public volatile boolean hasAdReady = false;

    static {
        suportedFeaturesList.add("inlineVideo");
    }


    public BelvovikAdView(Context context) {
        super(context);
        init();
    }

    public BelvovikAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A zone_id attribute on the layout element sets zoneId before init runs; without the
        // attribute zoneId stays null until setZoneId is called.
        String zoneId = readZoneIdAttribute(attrs);
        if(zoneId != null)
            setZoneId(zoneId);
        init();
    }

    public BelvovikAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        String zoneId = readZoneIdAttribute(attrs);
        if(zoneId != null)
            setZoneId(zoneId);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BelvovikAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        String zoneId = readZoneIdAttribute(attrs);
        if(zoneId != null)
            setZoneId(zoneId);
        init();
    }

    /**
     * Matches the attribute by its raw name "zone_id", whatever its namespace, and returns the
     * first match; it returns null in the layout editor, when attrs is null, or when no attribute
     * has that name.
     */
    private String readZoneIdAttribute(AttributeSet attrs){
        String id = null;
        if(!isInEditMode() && attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("zone_id".equals(attrs.getAttributeName(i))) {
                    id = attrs.getAttributeValue(i);
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Does nothing in the layout editor, so a preview starts no timer and touches no broadcast
     * manager. Outside it, init builds the visibility callback, starts the timer, installs the
     * layout listener, and creates the close receiver and the MRAID URL callback.
     */
    private void init(){
        if (!isInEditMode()) {

            // Each timer tick posts the visibility check to the UI thread, because isShown and the
            // receiver registration are view operations done there.
            refreshListener = new PausableTimer.TimerCallback() {
                @Override
                public void onFinish() {

                    AdUtils.runOnUiThread(new Runnable() {
                        
                        public void run() {

                            // Visible means the screen is on and the view and all its ancestors
                            // are shown. Only two transitions do work: paused and visible resumes,
                            // not paused and hidden pauses; a tick in an unchanged state does
                            // nothing.
                            if (AdUtils.isScreenOn(getContext()) && isShown()) {
                                if (isPaused()) {
                                    // The flag flip and the registration happen together under
                                    // stateLock, so isPaused cannot report false halfway through;
                                    // onResumed runs after the lock is released, so subclass code
                                    // never runs while holding it.
                                    synchronized (stateLock) {
                                        paused = false;
                                        IntentFilter filter = new IntentFilter();
                                        // For example, a view whose hash is 12345 listens for the
                                        // action names ending in "closed12345" and "leftapp12345"
                                        // only.
                                        filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + instanceHash);
                                        filter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + instanceHash);
                                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeReceiver, filter);
                                        receiverRegistered = true;
                                    }
                                    onResumed();
                                }
                            } else if (!isPaused()){
                                // The pause path mirrors the resume path: flag and receiver change
                                // under the lock, then onPaused runs outside it.
                                synchronized (stateLock) {
                                    paused = true;
                                    unregisterCloseReceiver();
                                }
                                onPaused();
                            }

                        }
                    });
                }

            };

            // refresh every 5 seconds (ads are paused when they're hidden, so no additional workload is incurred)
            refreshTimer = new PausableTimer(refreshListener, 5000);

            //detects if user sees the ad
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // Throttle for layout-triggered checks: after a check is started, layout passes in
                // the next 1000 ms are ignored. Example: a pass at t=0 starts a check, one at
                // t=400 is skipped, and one at t=1200 starts another if the view is still paused.
                long lastLayoutTime = 0;

                @Override
                public void onGlobalLayout() {
                    if (isPaused() && System.currentTimeMillis() - lastLayoutTime > 1000) { // initiate refresh when user sees the ad
                        // Calls the timer callback directly, so this check also runs through the
                        // posted UI-thread runnable.
                        refreshListener.onFinish();
                        lastLayoutTime = System.currentTimeMillis();
                    }
                }
            };

            // The listener goes on the observer the view has now; destroy removes it through
            // getViewTreeObserver() again.
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnGlobalLayoutListener(layoutListener);

            // The timer is started only here and stopped only in destroy.
            refreshTimer.start();

            // On the close action the view is marked paused, listeners get onAdClosed and the
            // receiver unregisters itself; on the left-app action listeners get
            // onAdLeftApplication and the receiver stays registered.
            closeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    final String action = intent.getAction();

                    try {
                        if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + instanceHash)) {
                            if (belvovikListeners != null) {

                                // The flag is cleared before unregistering, so a later pause or
                                // destroy does not unregister the same receiver a second time,
                                // and the view counts as paused, so the next visible tick
                                // registers it again.
                                receiverRegistered = false;
                                paused = true;
                                for (BelvovikListener belvovikListener : belvovikListeners) {
                                    belvovikListener.onAdClosed();
                                }
                            }

                            // Runs whether or not any listeners exist, so after one close this
                            // view stops getting its broadcasts until a visible tick registers the
                            // receiver again.
                            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeReceiver);

                        } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + instanceHash)) {
                            if (belvovikListeners != null) {

                                // Leaving the app changes neither the paused flag nor the
                                // registration; only the close action does.
                                for (BelvovikListener belvovikListener : belvovikListeners) {
                                    belvovikListener.onAdLeftApplication();
                                }
                            }
                        }
                    } catch (NullPointerException ex) {

                    }
                }

            };

            //init mraid callbacks
            mraidNativeFeatureListener = new UrlCallback() {
                // MRAIDView gets this callback from createMraidView, so URLs requested by ad
                // content arrive here: non-null listeners get onAdOpened first, then the URL goes
                // to UrlLauncher with a ManagerContext built from the supported features and this
                // view's instanceHash.
                @Override
                public void onUrl(String url) {
                    if (belvovikListeners != null) {
                        for (BelvovikListener belvovikListener : belvovikListeners) {
                            if (belvovikListener != null)
                                belvovikListener.onAdOpened();
                        }
                    }
                    ManagerContext context = new ManagerContext(getContext(), suportedFeaturesList);
                    new UrlLauncher(getContext(), context).handleUrl(url, instanceHash);
                }

            };

        }
    }

    /**
     * Called with stateLock held on the pause path and without it from destroy.
     */
    final void unregisterCloseReceiver(){
        if(receiverRegistered)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeReceiver);
    }

    /**
     * Reading under stateLock makes the caller wait for a resume or pause that is in progress.
     */
    public boolean isPaused() {
        synchronized (stateLock) {
            return paused;
        }
    }

    /**
     * The destroyed flag turns a second call into a no-op. Removing the layout listener first
     * stops new layout checks, clearing listeners stops callbacks to the app, and the receiver is
     * unregistered before the subclass's onDestroyed runs. API 16 and above use
     * removeOnGlobalLayoutListener; older releases only have removeGlobalOnLayoutListener.
     */
    public void destroy(){
        if(!isDestroyed()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            else
                getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            if(belvovikListeners != null)
                belvovikListeners.clear();
            unregisterCloseReceiver();
            onDestroyed();
            destroyed = true;
            refreshTimer.destroy();
        }
    }
    public abstract void onPaused();
    public abstract void onResumed();
    public abstract void onDestroyed();

    public boolean isDestroyed(){
        return destroyed;
    }

    public abstract void showAd();

    public void setZoneId(String zoneId){this.zoneId = zoneId;}

    public String getZoneId(){return zoneId;}

    /**
     * True only for a non-empty string of digits 0 to 9: "123" passes, while "12a", "", " 1" and
     * null fail.
     */
    public static boolean isZoneIdValid(String zoneId){
        return zoneId != null && zoneId.length() != 0 && zoneId.matches("\\d+");
    }



    /**
     * The list accepts duplicates, so a listener added twice is called twice per event;
     * removeAdListener removes one occurrence per call.
     */
    public void addAdListener(BelvovikListener belvovikListener){
        belvovikListeners.add(belvovikListener);
    }

    public void removeAdListener(BelvovikListener belvovikListener){
        belvovikListeners.remove(belvovikListener);
    }


    /**
     * At most one request runs at a time: if one is in flight and not expired this call returns
     * and ignores the new zoneId, while an expired one is cancelled and replaced. The context is
     * cast to Activity, so the view must be created with an Activity context or this throws
     * ClassCastException.
     */
    public final void loadAd(final String zoneId){

        if (loadingThread != null) {
            if (!loadingThread.isExpired()) {
                return;
            } else {
                loadingThread.cancel(true);

            }
        }

        loadingThread = new AdRequestTask((Activity) getContext(), String.class);
        // Both callbacks clear loadingThread before handling the result, so a loadAd call made
        // from a listener starts a fresh request.
        loadingThread.callback = new myNetworkCallback() {

            @Override
            public void onSuccess(String url, String body, int refreshRate, boolean isXml) {

                loadingThread = null;
                try {
                    // Files for a video ad are written before onAdReceived so the subclass can
                    // load the template. Any exception from building AdInfo, writing files or
                    // onAdReceived goes to onError, mapped by getBelvovikErrorFrom.
                    AdInfo adInfo = new AdInfo(url, body, refreshRate, isXml);
                    if(adInfo.isVideo)
                        prepareVideoFiles(adInfo.html, getContext());

                    onAdReceived(adInfo);
                } catch (Exception ex) {
                    onError(getBelvovikErrorFrom(ex));
                }
            }

            @Override
            public void onError(BelvovikError error) {

                loadingThread = null;

                // A failed request is not retried here; listeners decide whether to call loadAd
                // again.
                notifyOfError(error);
            }

        };
        loadingThread.execute(zoneId);
    }

    public abstract void onAdReceived(AdInfo adInfo) throws BelvovikException;


    /**
     * Each listener gets onAdFailedToLoad in the order it was added.
     */
    public void notifyOfError(BelvovikError error) {
        for (BelvovikListener belvovikListener : belvovikListeners) {
            belvovikListener.onAdFailedToLoad(error);
        }
    }

    /**
     * Only BelvovikException maps to NO_AD. Any other exception, such as an IOException from file
     * preparation, maps to REQUEST_FAILED.
     */
    public static BelvovikError getBelvovikErrorFrom(Exception ex){
        return ex instanceof BelvovikException ? BelvovikError.NO_AD : BelvovikError.REQUEST_FAILED;
    }

    /**
     * Copies the supported features into an array and wires mraidNativeFeatureListener, so URL
     * requests from the content go through onUrl above.
     */
    public final MRAIDView createMraidView(String content, boolean jsEnabled, MraidListener mraidListener) {

        String[] ar = new String[suportedFeaturesList.size()];
        ar = suportedFeaturesList.toArray(ar);

        return new MRAIDView(getContext(), content, ar, mraidListener, mraidNativeFeatureListener, false, jsEnabled);
    }

    public boolean hasAdReady(){
        return hasAdReady;
    }

    /**
     * Cancels with interruption allowed and drops the reference; no listener callback is made from
     * here.
     */
    public final void cancelAdLoading() {
        if(loadingThread != null){
            loadingThread.cancel(true);
            loadingThread = null;
        }
    }

    /**
     * The flag is set before notifying, so a listener that calls hasAdReady inside onAdLoaded sees
     * true; nothing in this class sets it back to false.
     */
    public final void notifyThatAdIsReady() {

        hasAdReady = true;
        for (BelvovikListener belvovikListener : belvovikListeners)
            belvovikListener.onAdLoaded();

    }

    public static void prepareVideoFiles(String vastXml, Context context) throws IOException {
        String appPath = context.getFilesDir().getAbsolutePath();

        {
            File vastFile = new File(appPath, "vast.xml");

            // Line breaks become spaces and only this exact UTF-8 declaration is removed, so other
            // declaration spellings stay. The cleaned string is also what the template embeds
            // below.
            vastXml = vastXml.replace("\n", " ").replace("\r", " ").replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
            FileUtil.writeFile(vastFile, vastXml, true);
        }

        {

            File scriptFile = new File(appPath, "script.js");

            // ScriptAssets.lines are joined with no separator, so any line ending or statement
            // break has to be inside the lines themselves.
            if (!scriptFile.exists()) {
                StringBuilder sb = new StringBuilder();
                for (String line : ScriptAssets.lines)
                    sb.append(line);
                FileUtil.writeFile(scriptFile, sb.toString(), false);
            }
        }

        {
            File file = new File(appPath, "test.mp4");

            if (!file.exists()) {
                // The media bytes are embedded in the code and decoded only on a call that finds
                // the file missing, so later calls skip the decoding.
                byte[] b = Base64.decode("AAAAGGZ0eXBtcDQyAAAAAG1wNDJtcDQxAAADQ21vb3YAAABsbXZoZAAAAADSe1Qk0ntUJAABX5AAAA4QAAEAAAEAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAIAAAKVdHJhawAAAFx0a2hkAAAAAdJ7VCTSe1QkAAAAAQAAAAAAAA4QAAAAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAQAAAAEAAAAAAAJGVkdHMAAAAcZWxzdAAAAAAAAAABAAAOEAAAAAAAAQAAAAACDW1kaWEAAAAgbWRoZAAAAADSe1Qk0ntUJAAAYagAAAPoFccAAAAAAEBoZGxyAAAAAAAAAAB2aWRlAAAAAAAAAAAAAAAAH01haW5jb25jZXB0IFZpZGVvIE1lZGlhIEhhbmRsZXIAAAGlbWluZgAAABR2bWhkAAAAAQAAAAAAAAAAAAAAM2hkbHIAAAAAAAAAAGFsaXMAAAAAAAAAAAAAAABBbGlhcyBEYXRhIEhhbmRsZXIAAAAAJGRpbmYAAAAcZHJlZgAAAAAAAAABAAAADHVybCAAAAABAAABMnN0YmwAAACtc3RzZAAAAAAAAAABAAAAnWF2YzEAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAEAAQAEgAAABIAAAAAAAAAAEKQVZDIENvZGluZwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAY//8AAABHYXZjQwFkAB//4QArZ2QAH6wspHv/AAEAAUoMDAyAAAADAIAAABlxQAAehIAALcbfjHB2hYtEgAEABWjrc1JQ/fj4AAAAABhzdHRzAAAAAAAAAAEAAAABAAAD6AAAABRzdHNzAAAAAAAAAAEAAAABAAAADXNkdHAAAAAAAAAAABxzdHNjAAAAAAAAAAEAAAABAAAAAQAAAAEAAAAUc3RzegAAAAAAAAAZAAAAAQAAABRzdGNvAAAAAAAAAAEAABuqAAAAOnVkdGEAAAAXqVRJTQALAAAwMDowMDowMDowMAAAAA6pVFNDAAIAADI1AAAADalUU1oAAQAAMQAAGD91dWlkvnrPy5epQuiccZmUkeOvrDw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+Cjx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTA3IDc5LjE1ODAxOSwgMjAxNS8wNi8yOS0xMzoyMDo0MCAgICAgICAgIj4KIDxyZGY6UkRGIHhtbG5zOnJkZj0iaHR0cDovL3d3dy53My5vcmcvMTk5OS8wMi8yMi1yZGYtc3ludGF4LW5zIyI+CiAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgIHhtbG5zOnhtcD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wLyIKICAgIHhtbG5zOnhtcERNPSJodHRwOi8vbnMuYWRvYmUuY29tL3htcC8xLjAvRHluYW1pY01lZGlhLyIKICAgIHhtbG5zOnN0RGltPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvRGltZW5zaW9ucyMiCiAgICB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIKICAgIHhtbG5zOnN0RXZ0PSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VFdmVudCMiCiAgICB4bWxuczpzdFJlZj0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL3NUeXBlL1Jlc291cmNlUmVmIyIKICAgIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLyIKICAgeG1wOkNyZWF0ZURhdGU9IjIwMTUtMTEtMjVUMTQ6MDM6NDgrMDI6MDAiCiAgIHhtcDpNb2RpZnlEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6TWV0YWRhdGFEYXRlPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICB4bXA6Q3JlYXRvclRvb2w9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgeG1wRE06dmlkZW9GcmFtZVJhdGU9IjI1LjAwMDAwMCIKICAgeG1wRE06dmlkZW9GaWVsZE9yZGVyPSJQcm9ncmVzc2l2ZSIKICAgeG1wRE06dmlkZW9QaXhlbEFzcGVjdFJhdGlvPSIxLzEiCiAgIHhtcERNOnN0YXJ0VGltZVNjYWxlPSIyNSIKICAgeG1wRE06c3RhcnRUaW1lU2FtcGxlU2l6ZT0iMSIKICAgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpiMzg3MTQ3YS0zMWE4LTQ0OWItYjdjYy1lNDliMTliM2IzYjIiCiAgIHhtcE1NOkRvY3VtZW50SUQ9IjI4MjRjZTYwLThkZGUtNzM3Yy1mOGMxLTU2ZmIwMDAwMDAzYiIKICAgeG1wTU06T3JpZ2luYWxEb2N1bWVudElEPSJ4bXAuZGlkOjk4ZWQ4YzhlLWEyNTItNDljYy1hMWU4LTI0ZjQzZTViZDNmOCIKICAgZGM6Zm9ybWF0PSJILjI2NCI+CiAgIDx4bXBETTpkdXJhdGlvbgogICAgeG1wRE06dmFsdWU9IjM2MDAiCiAgICB4bXBETTpzY2FsZT0iMS85MDAwMCIvPgogICA8eG1wRE06c3RhcnRUaW1lY29kZQogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIKICAgIHhtcERNOnRpbWVWYWx1ZT0iMDA6MDA6MDA6MDAiLz4KICAgPHhtcERNOnZpZGVvRnJhbWVTaXplCiAgICBzdERpbTp3PSIxNiIKICAgIHN0RGltOmg9IjE2IgogICAgc3REaW06dW5pdD0icGl4ZWwiLz4KICAgPHhtcERNOmFsdFRpbWVjb2RlCiAgICB4bXBETTp0aW1lVmFsdWU9IjAwOjAwOjAwOjAwIgogICAgeG1wRE06dGltZUZvcm1hdD0iMjVUaW1lY29kZSIvPgogICA8eG1wTU06SGlzdG9yeT4KICAgIDxyZGY6U2VxPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0iMThiNjc4ZTItMzQxNS1iYzc1LWM5YmQtNmY2MTAwMDAwMDY4IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0iY3JlYXRlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDE6MTIrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIvPgogICAgIDxyZGY6bGkKICAgICAgc3RFdnQ6YWN0aW9uPSJzYXZlZCIKICAgICAgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDo3MTZiMTkwZS1kMWMwLTQxNGItYjVmZS0wZWQxZjUyNTQ3ZWYiCiAgICAgIHN0RXZ0OndoZW49IjIwMTUtMTEtMjVUMTQ6MDI6MDgrMDI6MDAiCiAgICAgIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIEFmdGVyIEVmZmVjdHMgQ0MgMjAxNSAoTWFjaW50b3NoKSIKICAgICAgc3RFdnQ6Y2hhbmdlZD0iL2NvbnRlbnQiLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6MmQ4YzlhMTItMzUwNS00MWRiLTk2NDktZmQzNjUzMWMxZGQ2IgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAyOjA4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZnRlciBFZmZlY3RzIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6ZDk1YWIyYWQtZGI5Ni00NzI3LWJiZjAtMGQ5ZGZjNTVlMzJiIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii8iLz4KICAgICA8cmRmOmxpCiAgICAgIHN0RXZ0OmFjdGlvbj0ic2F2ZWQiCiAgICAgIHN0RXZ0Omluc3RhbmNlSUQ9InhtcC5paWQ6YjM4NzE0N2EtMzFhOC00NDliLWI3Y2MtZTQ5YjE5YjNiM2IyIgogICAgICBzdEV2dDp3aGVuPSIyMDE1LTExLTI1VDE0OjAzOjQ4KzAyOjAwIgogICAgICBzdEV2dDpzb2Z0d2FyZUFnZW50PSJBZG9iZSBBZG9iZSBNZWRpYSBFbmNvZGVyIENDIDIwMTUgKE1hY2ludG9zaCkiCiAgICAgIHN0RXZ0OmNoYW5nZWQ9Ii9tZXRhZGF0YSIvPgogICAgPC9yZGY6U2VxPgogICA8L3htcE1NOkhpc3Rvcnk+CiAgIDx4bXBNTTpEZXJpdmVkRnJvbQogICAgc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowMTYzNWRhMC0yYmE2LTQ5NWEtYTg4Yi1jMDhkYTNiMGRkODMiCiAgICBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjAxNjM1ZGEwLTJiYTYtNDk1YS1hODhiLWMwOGRhM2IwZGQ4MyIKICAgIHN0UmVmOm9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNmU4MzQ2My0yMmVjLTRiNjUtOGY2YS0wNmE3YTYxZjA3MTkiLz4KICAgPHhtcE1NOkluZ3JlZGllbnRzPgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaQogICAgICBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyIKICAgICAgc3RSZWY6ZnJvbVBhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjp0b1BhcnQ9InRpbWU6MGQxMDI0ZjI1NjAwIgogICAgICBzdFJlZjptYXNrTWFya2Vycz0iTm9uZSIvPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOkluZ3JlZGllbnRzPgogICA8eG1wTU06UGFudHJ5PgogICAgPHJkZjpCYWc+CiAgICAgPHJkZjpsaT4KICAgICAgPHJkZjpEZXNjcmlwdGlvbgogICAgICAgZGM6Zm9ybWF0PSJhcHBsaWNhdGlvbi92bmQuYWRvYmUuYWZ0ZXJlZmZlY3RzLmNvbXAiCiAgICAgICB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjJlNzk5YWE0LTE1ZjgtNDM5OC1hNGUxLTNjOTAzMGZmMDVhMyI+CiAgICAgIDxkYzp0aXRsZT4KICAgICAgIDxyZGY6QWx0PgogICAgICAgIDxyZGY6bGkgeG1sOmxhbmc9IngtZGVmYXVsdCI+Q29tcCAxPC9yZGY6bGk+CiAgICAgICA8L3JkZjpBbHQ+CiAgICAgIDwvZGM6dGl0bGU+CiAgICAgIDwvcmRmOkRlc2NyaXB0aW9uPgogICAgIDwvcmRmOmxpPgogICAgPC9yZGY6QmFnPgogICA8L3htcE1NOlBhbnRyeT4KICA8L3JkZjpEZXNjcmlwdGlvbj4KIDwvcmRmOlJERj4KPC94OnhtcG1ldGE+CiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAKICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIAogICAgICAgICAgICAgICAgICAgICAgICAgICAKPD94cGFja2V0IGVuZD0idyI/PgAAAAFtZGF0AAAAAAAAACkAAAAVZYiAQABPb/73gb8yy2Q/uAAAAAEK", Base64.DEFAULT);
                if (!file.exists()) {
                    // The return value of createNewFile is ignored; the FileOutputStream below
                    // creates or truncates the file either way.
                    file.createNewFile();
                    BufferedOutputStream bos = null;
                    try {
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        bos.write(b);
                        bos.flush();
                    } finally {
                        if (bos != null) {
                            bos.close();
                        }
                    }
                }
            }
        }

        File file = new File(appPath, "script.js");
        File videoFile = new File(appPath, "test.mp4");

        // The page turns on the MRAID custom close, loads a stylesheet and the local script, plays
        // the local media file, and hands the VAST XML to the player plugin through
        // requestVASTXML. Cancel, error, skip and end events all call mraid.close, so every way
        // the ad ends closes it. The XML sits inside a single-quoted literal in a script block,
        // hence escapeJsString.
        final String template = "<script>" +
                "mraid.useCustomClose(true);" +
                "</script>\n" +
                "<link href=\"http://cdn.videoplayer.example/player/css/android.min.css\" rel=\"stylesheet\">\n" +
                "<script src=\"file://" + file.getAbsolutePath() + "\"></script>\n" +
                "<div class=\"wrapper\">\n" +
                "    <div class=\"videocontent\">\n" +
                "        <video id=\"vid1\" class=\"video-js vjs-default-skin\" preload=\"auto\" data-setup=\"{}\">\n" +
                "        <source src=\"file://" + videoFile.getAbsolutePath() + "\" type='video/mp4' />\n" +
                "        <p class=\"vjs-no-js\">To view this video please enable JavaScript, and consider upgrading to a web browser that <a href=\"http://videojs.com/html5-video-support/\" target=\"_blank\">supports HTML5 video</a></p>\n" +
                "        </video>\n" +
                "    </div>\n" +
                "</div>\n" +
                "<script>\n" +
                "    var player = videojs('vid1', {\n" +
                "        plugins: { \n" +
                "            vastClient: {\n" +
                "                adTagXML: requestVASTXML,\n" +
                "                adsCancelTimeout: 10000,\n" +
                "                playAdAlways: true,\n" +
                "                adsEnabled: true,\n" +
                "                withCredentials: false,\n" +
                "                autoResize: true, \n" +
                "            }\n" +
                "        }\n" +
                "       }).ready(function(){ this.play();}); \n" +
                "    player.on('vast.adsCancel', function(){mraid.close();});\n" +
                "    player.on('vast.adError', function(){mraid.close();});\n" +
                "    player.on('vast.adSkip', function(){mraid.close();});\n" +
                "    player.on('vast.adEnd', function(){mraid.close();});" +
                "    function requestVASTXML(callback) {\n" +
                "        //The setTimeout below is to simulate asynchrony\n" +
                "        setTimeout(function(){\n" +
                "            callback(null, '" + escapeJsString(vastXml) + "');\n" +
                "        }, 0);\n" +
                "    }\n" +
                "    </script>";

        // Rewritten on every call, so the page always carries the latest ad's XML.
        file = new File(appPath, "template.html");
        FileUtil.writeFile(file, template, true);

    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
