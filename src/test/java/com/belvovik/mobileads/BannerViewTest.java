package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.mobileads.ui.BelvovikBannerView;
import com.belvovik.stubs.AdServerStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest extends AdTestBase {

    @Test
    public void loadAdShowsTheZonesAdInAnMraidViewOfBannerHeight() throws Exception {
        BelvovikBannerView banner = new BelvovikBannerView(activity);
        activity.setContentView(banner);
        RecordingListener listener = new RecordingListener();
        banner.setZoneId(AdServerStandIn.HTML_ZONE);
        banner.setAdListener(listener);

        banner.loadAd();
        awaitLoad(banner.loadingThread);

        assertEquals(Arrays.asList("loaded"), listener.events);
        assertEquals(AdServerStandIn.HTML_ZONE, server.adRequests.get(0).query.get("zone"));
        MRAIDView view = (MRAIDView) banner.getChildAt(0);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height), view.getLayoutParams().height);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Spring sale"));
        System.out.println(server.adRequests.get(0).query + " " + server.adRequests.get(0).body);
    }
}
