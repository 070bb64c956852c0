package com.belvovik.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belvovik.stubs.AdServerStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the stand-in ad server, points the JVM's proxy at it and gives each test a fresh
 * Activity; the SDK's client singleton is reset so it holds that Activity's application.
 */
public abstract class AdTestBase {
    protected AdServerStandIn server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        Field instance = AdNetworkClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Belvovik.setIsTestMode(false);
        server = new AdServerStandIn();
        server.useAsProxy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Waits for the request of the task, then runs its callback on the main looper. */
    protected static void awaitLoad(AdRequestTask task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        idle();
    }

    /** Runs the main looper until the list holds the given number of events, 10 s at most. */
    protected static void awaitEvents(List<?> events, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the listener events by name, failures with their error kind. */
    public static final class RecordingListener implements BelvovikListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdFailedToLoad(BelvovikError error) {
            events.add("failed:" + error);
        }

        @Override
        public void onAdOpened() {
            events.add("opened");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onAdLeftApplication() {
            events.add("leftapp");
        }
    }
}
