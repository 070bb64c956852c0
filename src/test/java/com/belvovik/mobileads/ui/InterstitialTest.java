package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.belvovik.mobileads.AdTestBase;
import com.belvovik.mobileads.BelvovikAdView;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.stubs.AdServerStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AdTestBase {
    private final RecordingListener listener = new RecordingListener();

    /**
     * Each test builds its own interstitial with the zone and the shared recording listener.
     */
    private BelvovikInterstitial interstitial(String zone) {
        BelvovikInterstitial interstitial = new BelvovikInterstitial();
        interstitial.setZoneId(zone);
        interstitial.setAdListener(listener);
        return interstitial;
    }

    /** Loads the interstitial's ad, shows it and starts the activity that it asks for. */
    private ActivityController<BelvovikActivity> loadAndShow(BelvovikInterstitial interstitial) throws Exception {
        interstitial.loadAd(activity);
        // Waits for the first event, which the tests expect to be "loaded", before showing.
        awaitEvents(listener.events, 1);
        interstitial.showAd(activity);
        // showAd only starts an activity, so the test builds that BelvovikActivity from the intent
        // and sets it up to host the ad.
        return Robolectric.buildActivity(BelvovikActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @Test
    public void loadedAdIsShownFullScreenAndClosesItself() throws Exception {
        BelvovikInterstitial interstitial = interstitial(AdServerStandIn.INTERSTITIAL_ZONE);
        ActivityController<BelvovikActivity> shown = loadAndShow(interstitial);

        Intent intent = shown.get().getIntent();
        assertEquals(AdServerStandIn.INTERSTITIAL_ZONE, intent.getStringExtra(BelvovikAdView.AD_ZONE_TAG));
        // The AdInfo parcelable is stored under the simple class name of BelvovikAdView.
        AdInfo adInfo = intent.getParcelableExtra(BelvovikAdView.class.getSimpleName());
        assertTrue(adInfo.html.contains("Try Sketch Pro"));
        MRAIDView mraidView = shown.get().controller.mraidView;
        shadowOf(mraidView).getWebViewClient().onPageFinished(mraidView, "about:blank");
        // The ad's MRAIDView must be the first child of the activity's content view.
        assertSame(mraidView, ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0));

        // A second show while the ad is on screen reports ALREADY_DISPLAYED instead of starting
        // another activity.
        interstitial.showAd(activity);
        ((MRAIDView.MraidBridge) shadowOf(mraidView).getJavascriptInterface("mraid")).close();
        idle();
        assertTrue(shown.get().isFinishing());
        // "closed" arrives only once the activity is torn down, which is why the test destroys it
        // and idles before checking events.
        shown.pause().stop().destroy();
        idle();

        assertEquals(Arrays.asList("loaded", "opened", "failed:ALREADY_DISPLAYED", "closed"), listener.events);
    }

    @Test
    public void adThatFailsToLoadClosesTheActivity() throws Exception {
        ActivityController<BelvovikActivity> shown = loadAndShow(interstitial(AdServerStandIn.INTERSTITIAL_ZONE));

        MRAIDView mraidView = shown.get().controller.mraidView;
        // A page error on the interstitial finishes the activity, and it reports no failure, only
        // the later "closed".
        shadowOf(mraidView).getWebViewClient().onReceivedError(mraidView, -2, "host lookup failed", "about:blank");
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        idle();

        assertEquals(Arrays.asList("loaded", "opened", "closed"), listener.events);
    }

    @Test
    public void followedMarketLinkLeavesTheApp() throws Exception {
        ActivityController<BelvovikActivity> shown = loadAndShow(interstitial(AdServerStandIn.INTERSTITIAL_ZONE));
        // a device without a market app
        shadowOf(activity.getApplication()).checkActivities(true);

        MRAIDView mraidView = shown.get().controller.mraidView;
        shadowOf(mraidView).getWebViewClient().shouldOverrideUrlLoading(mraidView, "market://details?id=com.belvovik.sketch");
        idle();

        // "leftapp" is still expected, even though no app handles the market link.
        assertEquals(Arrays.asList("loaded", "opened", "leftapp"), listener.events);
        shown.destroy();
    }

    @Test
    public void showWithoutAdIsNotReadyAndUnknownZoneFails() throws Exception {
        BelvovikInterstitial interstitial = interstitial("999");
        // Shown before any load, so it fails with NOT_READY; the load of unknown zone "999" then
        // fails with NO_AD.
        interstitial.showAd(activity);
        interstitial.loadAd(activity);
        awaitEvents(listener.events, 2);

        assertEquals(Arrays.asList("failed:NOT_READY", "failed:NO_AD"), listener.events);
    }
}
