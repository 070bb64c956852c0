package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.belvovik.mobileads.AdTestBase;
import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.mraid.MRAIDBrowser;
import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.stubs.AdServerStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest extends AdTestBase {
    private final RecordingListener listener = new RecordingListener();

    /** A banner on screen for the zone, with its first ad loaded. */
    private BelvovikBannerView loadedBanner(String zone) throws Exception {
        BelvovikBannerView banner = new BelvovikBannerView(activity);
        // The banner is attached and laid out before loading, so it counts as shown for the
        // refresh and pause logic.
        activity.setContentView(banner);
        idle();
        banner.setZoneId(zone);
        banner.setAdListener(listener);
        banner.loadAd();
        awaitLoad(banner.loadingThread);
        return banner;
    }

    private void advance(int seconds) {
        // Moves the main looper's clock forward and runs every task that comes due, including
        // refresh timers.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object mraidBridge(BelvovikBannerView banner) {
        return shadowOf((MRAIDView) banner.getChildAt(0)).getJavascriptInterface("mraid");
    }

    @Test
    public void loadAdShowsTheZonesAdInAnMraidViewOfBannerHeight() throws Exception {
        BelvovikBannerView banner = loadedBanner(AdServerStandIn.HTML_ZONE);

        assertEquals(Arrays.asList("loaded"), listener.events);
        assertEquals(AdServerStandIn.HTML_ZONE, server.adRequests.get(0).query.get("zone"));
        MRAIDView view = (MRAIDView) banner.getChildAt(0);
        // The child MRAIDView takes its height from the banner_height dimension resource.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height), view.getLayoutParams().height);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Spring sale"));
    }

    @Test
    public void zoneIsReadFromTheLayoutAttribute() throws Exception {
        BelvovikBannerView banner = new BelvovikBannerView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.zone_id, AdServerStandIn.HTML_ZONE).build());
        banner.setAdListener(listener);

        banner.loadAd();
        awaitLoad(banner.loadingThread);

        assertEquals(Arrays.asList("loaded"), listener.events);
        assertEquals(AdServerStandIn.HTML_ZONE, server.adRequests.get(0).query.get("zone"));
    }

    @Test
    public void invalidZoneSendsNoRequestAndUnknownZoneFails() throws Exception {
        BelvovikBannerView banner = new BelvovikBannerView(activity);
        banner.setAdListener(listener);
        // A zone with a non-digit and an empty zone are both refused before any request: no
        // loading thread starts, and no listener event is added.
        for (String zone : new String[]{"12a", ""}) {
            banner.setZoneId(zone);
            banner.loadAd();
            assertNull(banner.loadingThread);
        }

        banner.setZoneId("999");
        banner.loadAd();
        awaitLoad(banner.loadingThread);

        // Only the valid but unknown zone "999" reached the server.
        assertEquals(1, server.adRequests.size());
        assertEquals(Arrays.asList("failed:NO_AD"), listener.events);
    }

    @Test
    public void testModeRequestsTheTestZone() throws Exception {
        Belvovik.setIsTestMode(true);

        loadedBanner(AdServerStandIn.HTML_ZONE);

        // In test mode the requested zone is replaced by TEST_ZONE and test=1 is sent, whatever
        // zone was set.
        assertEquals(AdServerStandIn.TEST_ZONE, server.adRequests.get(0).query.get("zone"));
        assertEquals("1", server.adRequests.get(0).query.get("test"));
    }

    @Test
    public void refreshesAtTheServersRateOnlyWhileShown() throws Exception {
        BelvovikBannerView banner = loadedBanner(AdServerStandIn.HTML_ZONE);

        // The HTML zone's ad refreshes after 30 s: at 29 s nothing has started, and one more
        // second starts the second request.
        advance(29);
        assertNull(banner.loadingThread);
        advance(1);
        awaitLoad(banner.loadingThread);
        assertEquals(2, server.adRequests.size());

        banner.setVisibility(View.GONE);
        advance(5);
        // Five seconds after being hidden, the banner reports itself paused.
        assertTrue(banner.isPaused());
        advance(120);
        // Even 120 s later, a paused banner starts no refresh.
        assertNull(banner.loadingThread);

        banner.setVisibility(View.VISIBLE);
        // After the banner is shown again, a full 30 s refresh interval passes before the third
        // request.
        advance(30);
        awaitLoad(banner.loadingThread);
        assertEquals(3, server.adRequests.size());
        assertEquals(Arrays.asList("loaded", "loaded", "loaded"), listener.events);
    }

    @Test
    public void zeroRefreshRateTurnsRefreshOffAndDestroyStopsTimers() throws Exception {
        // Registers zone "321" with a refresh rate of 0, which turns refreshing off.
        server.putAd("321", new AdServerStandIn.Ad("text/html", "<p>no refresh</p>", 0));
        loadedBanner("321");
        advance(300);
        assertEquals(1, server.adRequests.size());

        loadedBanner(AdServerStandIn.HTML_ZONE).destroy();
        advance(300);
        // The count of 2 is one initial load for each banner; the destroyed banner added no
        // refresh in 300 s.
        assertEquals(2, server.adRequests.size());
    }

    @Test
    public void savedStateKeepsTheAdAndTheTimeLeft() throws Exception {
        BelvovikBannerView banner = loadedBanner(AdServerStandIn.HTML_ZONE);
        // Ten of the thirty seconds have passed when the state is saved, so 20 s should remain.
        advance(10);
        Parcelable state = banner.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The saved state's class is not visible here, so its CREATOR is read by reflection to
        // rebuild the state from the Parcel, as a process restart would.
        Field creator = state.getClass().getDeclaredField("CREATOR");
        creator.setAccessible(true);
        Parcelable restored = (Parcelable) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(parcel);
        // The old banner is destroyed so that its own timer cannot add a request.
        banner.destroy();

        BelvovikBannerView recreated = new BelvovikBannerView(activity);
        activity.setContentView(recreated);
        recreated.setZoneId(AdServerStandIn.HTML_ZONE);
        recreated.onRestoreInstanceState(restored);

        // Restoring shows the saved ad straight away, without a new request.
        assertTrue(shadowOf((MRAIDView) recreated.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Spring sale"));
        // 19 s passes with no reload, and the 20th second reaches the remaining time (30 − 10 =
        // 20) and starts the refresh.
        advance(19);
        assertNull(recreated.loadingThread);
        advance(1);
        awaitLoad(recreated.loadingThread);
        // Two requests: the original load and the one refresh, none from the restore.
        assertEquals(2, server.adRequests.size());
    }

    @Test
    public void clickThroughOpensTheBrowserAndMarketLeavesTheApp() throws Exception {
        BelvovikBannerView banner = loadedBanner(AdServerStandIn.HTML_ZONE);

        ((MRAIDView.MraidBridge) mraidBridge(banner)).open("http://shop.example/offer");
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRAIDBrowser.class.getName(), browser.getComponent().getClassName());
        // The browser intent carries the clicked URL in the "extra_url" extra.
        assertEquals("http://shop.example/offer", browser.getStringExtra("extra_url"));
        Robolectric.buildActivity(MRAIDBrowser.class, browser).setup().destroy();
        idle();
        // Opening the browser reports "opened", and destroying it reports "closed".
        assertEquals(Arrays.asList("loaded", "opened", "closed"), listener.events);

        // opened again while the banner stays on screen
        advance(5);
        ((MRAIDView.MraidBridge) mraidBridge(banner)).open("http://shop.example/offer");
        idle();
        Robolectric.buildActivity(MRAIDBrowser.class, shadowOf(activity).getNextStartedActivity()).setup().destroy();
        idle();
        advance(5);
        ((MRAIDView.MraidBridge) mraidBridge(banner)).open("market://details?id=com.belvovik.sketch");
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The market link ends in "leftapp" rather than "closed".
        assertEquals(Arrays.asList("loaded", "opened", "closed", "opened", "closed", "opened", "leftapp"), listener.events);
    }
}
