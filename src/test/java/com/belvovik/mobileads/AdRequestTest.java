package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belvovik.mobileads.network.BelvovikConversion;
import com.belvovik.mobileads.ui.BelvovikBannerView;
import com.belvovik.stubs.AdServerStandIn;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest extends AdTestBase {

    @Test
    public void requestCarriesZoneAndDeviceFactsAndDeliversTheAnswer() throws Exception {
        // The permission is granted and the GPS provider enabled before the fix is simulated, so
        // the task can read a location and add it to the query.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // Collects either the success arguments or the error in one list. If the request fails,
        // the String cast at the first assertion fails, which exposes the wrong path.
        final List<Object> answer = new ArrayList<>();
        AdRequestTask task = new AdRequestTask(activity, String.class);
        task.callback = new myNetworkCallback() {
            @Override
            public void onSuccess(String url, String body, int refreshRate, boolean isXml) {
                answer.addAll(Arrays.asList(body, refreshRate, isXml));
            }

            @Override
            public void onError(BelvovikError error) {
                answer.add(error);
            }
        };

        task.execute(AdServerStandIn.VIDEO_ZONE);
        // awaitLoad blocks on the task's result for up to 10 s and then idles the main looper, so
        // a callback posted there runs before the assertions.
        awaitLoad(task);

        assertTrue(((String) answer.get(0)).contains("<VAST version=\"2.0\">"));
        // For the video zone, the server's answer is expected to carry a refresh rate of 0 and to
        // be flagged as XML.
        assertEquals(Arrays.asList(0, true), answer.subList(1, 3));
        AdServerStandIn.Request request = server.adRequests.get(0);
        assertTrue(request.secure);
        // The client singleton was reset in setup, so it must now hold this Activity's application
        // rather than the Activity itself.
        assertSame(activity.getApplication(), AdNetworkClient.getContext());
        assertEquals(AdServerStandIn.VIDEO_ZONE, request.query.get("zone"));
        assertEquals("psd", request.query.get("screen"));
        assertEquals("p", request.query.get("orientation"));
        // The simulated fix of 52.5 and 13.25 comes back as the latitude and longitude joined by a
        // comma.
        assertEquals("52.5,13.25", request.query.get("location"));
        // "0" is expected because AdTestBase switches test mode off before each test.
        assertEquals("0", request.query.get("test"));
        assertTrue(request.query.containsKey("battery") && request.query.containsKey("connection"));
        assertTrue(request.body.contains(activity.getPackageName()));
    }

    @Test
    public void baseLoadPathShowsTheAdAndMapsFailuresToErrorKinds() throws Exception {
        BelvovikBannerView banner = new BelvovikBannerView(activity);
        AdTestBase.RecordingListener listener = new AdTestBase.RecordingListener();
        banner.setAdListener(listener);

        banner.loadAd(AdServerStandIn.HTML_ZONE);
        awaitLoad(banner.loadingThread);
        banner.loadAd("abc");
        awaitLoad(banner.loadingThread);
        banner.loadAd("999");
        awaitLoad(banner.loadingThread);
        // Port 0 lets the OS pick a free port. The socket is closed again before the next load, so
        // pointing the HTTPS proxy at that port leaves nothing listening, and the request should
        // fail as NETWORK_FAILURE.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(unused.getLocalPort()));
        }
        banner.loadAd(AdServerStandIn.HTML_ZONE);
        awaitLoad(banner.loadingThread);

        // The events come in load order: the real zone loads, "abc" maps to REQUEST_FAILED, the
        // unknown zone "999" to NO_AD, and the dead proxy to NETWORK_FAILURE.
        assertEquals(Arrays.asList("loaded", "failed:REQUEST_FAILED", "failed:NO_AD", "failed:NETWORK_FAILURE"), listener.events);
    }

    @Test
    public void conversionReachesTheTrackerWithCampaignTrackingIdAndExtras() throws Exception {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("k", "v");

        new BelvovikConversion(activity).reportConversion(42, "signup", extras);

        // The test waits for the conversion to reach the server instead of reading it at once,
        // because the request is not expected to have arrived when reportConversion returns.
        Map<String, String> query = server.awaitConversion(10000).query;
        assertEquals("42", query.get("campaign"));
        assertEquals("signup", query.get("track_id"));
        // Each extras entry shows up as its own query parameter next to campaign and track_id.
        assertEquals("v", query.get("k"));
    }

    @Test
    public void conversionRejectsInvalidArguments() {
        BelvovikConversion conversion = new BelvovikConversion(activity);
        // Each pair breaks one argument: a zero campaign id, then an empty tracking id.
        for (Object[] args : new Object[][]{{0, "signup"}, {42, ""}}) {
            try {
                conversion.reportConversion((Integer) args[0], (String) args[1], null);
                // An AssertionError is not caught by the IllegalArgumentException handler, so
                // accepting either pair fails the test.
                throw new AssertionError("accepted " + Arrays.toString(args));
            } catch (IllegalArgumentException expected) {
                // rejected before any request
            }
        }
        // An empty conversion list proves that rejection happens before any request is sent.
        assertTrue(server.conversions.isEmpty());
    }
}
