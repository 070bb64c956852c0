package com.belvovik.mobileads.mopubadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belvovik.mobileads.AdTestBase;
import com.belvovik.mobileads.mraid.MRAIDBrowser;
import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.mobileads.ui.BelvovikActivity;
import com.belvovik.stubs.AdServerStandIn;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoPubAdapterTest extends AdTestBase {
    /** MoPub's side: what its listeners heard. */
    private final List<Object> heard = new ArrayList<>();

    private final CustomEventBannerListener bannerListener = new CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) { heard.add(bannerView); }
        public void onBannerFailed(MoPubErrorCode errorCode) { heard.add(errorCode); }
        public void onBannerExpanded() { heard.add("expanded"); }
        public void onBannerCollapsed() { heard.add("collapsed"); }
        public void onBannerClicked() { heard.add("clicked"); }
        public void onLeaveApplication() { heard.add("left"); }
    };

    private final CustomEventInterstitialListener interstitialListener = new CustomEventInterstitialListener() {
        public void onInterstitialLoaded() { heard.add("loaded"); }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { heard.add(errorCode); }
        public void onInterstitialShown() { heard.add("shown"); }
        public void onInterstitialDismissed() { heard.add("dismissed"); }
        public void onInterstitialClicked() { heard.add("clicked"); }
        public void onLeaveApplication() { heard.add("left"); }
    };

    /**
     * Builds the server-extras map that the adapters read the Belvovik zone from.
     */
    private static Map<String, String> zone(String zone) {
        return Collections.singletonMap("adZoneID", zone);
    }

    @Test
    public void bannerLoadsExpandsCollapsesAndIsInvalidated() throws Exception {
        BelvovikMoPubBanner adapter = new BelvovikMoPubBanner();
        adapter.loadBanner(activity, bannerListener, Collections.emptyMap(), zone(AdServerStandIn.HTML_ZONE));
        // The banner is attached to the window before the load finishes, like a banner that MoPub
        // has placed on screen.
        activity.setContentView(adapter.bannerView);
        awaitLoad(adapter.bannerView.loadingThread);
        // The only callback expected so far is onBannerLoaded, and it receives the adapter's own
        // banner view.
        assertEquals(Arrays.asList(adapter.bannerView), heard);

        MRAIDView view = (MRAIDView) adapter.bannerView.getChildAt(0);
        ((MRAIDView.MraidBridge) shadowOf(view).getJavascriptInterface("mraid")).open("https://shop.example/");
        idle();
        // Opening a link starts MRAIDBrowser. Building that activity and destroying it is what
        // makes the adapter report the collapse after the expand.
        Robolectric.buildActivity(MRAIDBrowser.class, shadowOf(activity).getNextStartedActivity()).setup().destroy();
        idle();
        assertEquals(Arrays.asList(adapter.bannerView, "expanded", "collapsed"), heard);

        adapter.onInvalidate();
        assertNull(adapter.bannerView.getParent());
        // onInvalidate must both remove the banner from its parent and destroy it.
        assertTrue(adapter.bannerView.isDestroyed());
    }

    @Test
    public void bannerForAnUnknownZoneFailsWithNoFill() throws Exception {
        BelvovikMoPubBanner adapter = new BelvovikMoPubBanner();
        adapter.loadBanner(activity, bannerListener, Collections.emptyMap(), zone("999"));
        awaitLoad(adapter.bannerView.loadingThread);

        // The SDK's no-ad failure for the unknown zone "999" reaches MoPub as NO_FILL.
        assertEquals(Arrays.asList(MoPubErrorCode.NO_FILL), heard);
    }

    @Test
    public void interstitialLoadsAndShowsInBelvovikActivity() throws Exception {
        BelvovikMoPubInterstitial adapter = new BelvovikMoPubInterstitial();
        adapter.loadInterstitial(activity, interstitialListener, Collections.emptyMap(), zone(AdServerStandIn.INTERSTITIAL_ZONE));
        // The interstitial exposes no loading thread to wait on, so the test idles the looper
        // until the "loaded" callback arrives.
        awaitEvents(heard, 1);

        adapter.showInterstitial();

        assertEquals(Arrays.asList("loaded", "shown"), heard);
        // Showing starts BelvovikActivity from the caller's Activity.
        assertEquals(BelvovikActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialNeedsAnActivity() {
        // An application context is passed instead of an Activity.
        new BelvovikMoPubInterstitial().loadInterstitial(activity.getApplication(), interstitialListener,
                Collections.emptyMap(), zone(AdServerStandIn.INTERSTITIAL_ZONE));

        // No server round trip is awaited: the configuration error is expected immediately, as the
        // only callback.
        assertEquals(Arrays.asList(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR), heard);
    }
}
