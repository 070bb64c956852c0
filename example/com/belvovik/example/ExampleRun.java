package com.belvovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.mobileads.ui.BelvovikActivity;
import com.belvovik.stubs.AdServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server and does the host's part:
 * it runs the main thread, grants the storage permission asked for, starts the activity that each
 * interstitial asks for, and closes it.
 * Start: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        try (AdServerStandIn server = new AdServerStandIn()) {
            server.useAsProxy();
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();

            // the platform grants the storage permission that the screen asks for
            PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

            // the SDK's interstitial and MoPub's each ask for BelvovikActivity
            List<Intent> started = new ArrayList<>();
            long end = System.currentTimeMillis() + 20000;
            while ((started.size() < 2 || server.conversions.isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app.get()).getNextStartedActivity();
                if (next != null) {
                    started.add(next);
                }
            }
            System.out.println("banner on screen: " + (app.get().banner.getChildAt(0) instanceof MRAIDView));
            System.out.println("tracker received conversion: "
                    + (server.conversions.isEmpty() ? "none" : server.conversions.get(0).query));
            System.out.println("interstitials shown: " + started.size() + " of 2");

            for (Intent intent : started) {
                ActivityController<BelvovikActivity> shown = Robolectric.buildActivity(BelvovikActivity.class, intent).setup();
                System.out.println("interstitial shown in " + shown.get().getClass().getSimpleName());
                // the user leaves the ad
                shown.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
            app.pause().stop().destroy();
        }
    }
}
