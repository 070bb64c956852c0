/*
 * Checks how MRAIDView turns WebView events and calls from the JavaScript "mraid" bridge into
 * MraidListener callbacks. The WebViewClient and the bridge are fetched from the Robolectric
 * shadow and called directly, so no page has to run. Closing goes through the listener's canClose,
 * which the test switches with a field. A second test checks that BelvovikAdView.createMraidView
 * hands the given listener to the view it builds.
 */
package com.belvovik.mobileads.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.belvovik.mobileads.BelvovikAdView;
import com.belvovik.mobileads.MraidListener;
import com.belvovik.mobileads.models.AdInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRAIDViewTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * This value is returned by canClose, so the test controls whether a close request is allowed.
     */
    private boolean closable = false;

    private final MraidListener listener = new MraidListener() {
        public void onReady() { heard.add("ready"); }
        public void onClose(MRAIDView mraidView) { heard.add("close"); }
        public void onFailure() { heard.add("failure"); }
        public boolean canClose() { return closable; }
    };

    @Test
    public void pageEventsReachTheListenerAndCloseNeedsItsConsent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // heard::add is passed as a second string consumer, so anything it receives also lands in
        // heard and would break the exact-list assertion.
        MRAIDView view = new MRAIDView(activity, "<p>ad</p>", new String[]{"inlineVideo"}, listener, heard::add, false, false);
        WebViewClient client = shadowOf(view).getWebViewClient();
        MRAIDView.MraidBridge mraid = (MRAIDView.MraidBridge) shadowOf(view).getJavascriptInterface("mraid");

        client.onPageFinished(view, "about:blank");
        client.onReceivedError(view, -2, "host lookup failed", "http://cdn.example/ad.js");
        // A plain http link is left to the WebView, and it adds no event to heard.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://shop.example/"));
        // The first close runs while canClose returns false, so it must add nothing. The looper is
        // idled so that any posted close has the chance to run.
        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        closable = true;
        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one close is recorded: the one made after closable was set to true.
        assertEquals(Arrays.asList("ready", "failure", "close"), heard);
        assertTrue(mraid.supports("inlineVideo") && !mraid.supports("sms"));
        // The HTML is loaded as data with a base URL, unchanged.
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void adViewHandsTheGivenListenerToTheViewThatItCreates() {
        // An anonymous subclass with empty lifecycle methods, just enough to call createMraidView.
        BelvovikAdView adView = new BelvovikAdView(Robolectric.buildActivity(Activity.class).setup().get()) {
            public void onPaused() { }
            public void onResumed() { }
            public void onDestroyed() { }
            public void showAd() { }
            public void onAdReceived(AdInfo adInfo) { }
        };
        MRAIDView view = adView.createMraidView("<p>ad</p>", false, listener);

        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");

        // "ready" arriving through the shared listener shows that the view kept the listener it
        // was given.
        assertEquals(Arrays.asList("ready"), heard);
    }
}
