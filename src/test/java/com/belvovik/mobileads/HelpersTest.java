/*
 * Checks three small SDK helpers on their own, without a server: whether video is supported, how
 * orientation names map to codes, and how a base64 image string is decoded into a drawable.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void videoIsSupportedFromKitKatOn() {
        // The result depends on the SDK level that Robolectric runs the test at.
        assertTrue(Belvovik.isVideoSupported());
    }

    @Test
    public void orientationNamesMapToCodesAndUnknownToNone() {
        assertEquals(0, AdOrientation.parseOrientation("portrait"));
        assertEquals(1, AdOrientation.parseOrientation("landscape"));
        // Any name other than portrait or landscape falls through to code 2.
        assertEquals(2, AdOrientation.parseOrientation("sideways"));
    }

    @Test
    public void base64ImageDecodesToABitmapDrawable() {
        // A base64-encoded PNG string; the test only relies on the decoded bitmap being one pixel
        // wide.
        String onePixelPng = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

        BitmapDrawable drawable = (BitmapDrawable) DrawableDecoder.decodeBase64Drawable(
                RuntimeEnvironment.getApplication().getResources(), onePixelPng);

        assertEquals(1, drawable.getBitmap().getWidth());
    }
}
