package com.belvovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.mobileads.ui.BelvovikActivity;
import com.belvovik.stubs.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server and does the host's part:
 * it runs the main thread, starts the activity that the interstitial asks for, and closes it.
 * Start: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        try (AdServerStandIn server = new AdServerStandIn()) {
            server.useAsProxy();
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();

            Intent started = null;
            long end = System.currentTimeMillis() + 20000;
            while ((started == null || server.conversions.isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                if (started == null) {
                    started = shadowOf(app.get()).getNextStartedActivity();
                }
            }
            System.out.println("banner on screen: " + (app.get().banner.getChildAt(0) instanceof MRAIDView));
            System.out.println("tracker received conversion: "
                    + (server.conversions.isEmpty() ? "none" : server.conversions.get(0).query));
            if (started == null) {
                System.out.println("interstitial: not shown");
                return;
            }

            ActivityController<BelvovikActivity> shown = Robolectric.buildActivity(BelvovikActivity.class, started).setup();
            System.out.println("interstitial shown in " + shown.get().getClass().getSimpleName());
            // the user leaves the ad
            shown.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            app.pause().stop().destroy();
        }
    }
}
