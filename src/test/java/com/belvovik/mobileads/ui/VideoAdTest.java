/*
 * Loads the video zone into a banner and checks the files written to the app's files directory.
 * These are the VAST XML, the two player scripts joined into one, an HTML template with the VAST
 * embedded, and an MP4. The test also checks that the view loads the template from its file URL. A
 * second load shows that an existing script.js is left as it is while a new request is still made.
 */
package com.belvovik.mobileads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belvovik.mobileads.AdTestBase;
import com.belvovik.mobileads.mraid.MRAIDView;
import com.belvovik.stubs.AdServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends AdTestBase {

    /**
     * Reads a player script from the test classpath under the player resource folder, to compare
     * it byte for byte with what was written.
     */
    private static byte[] served(String script) throws Exception {
        try (InputStream in = VideoAdTest.class.getResourceAsStream("/com/belvovik/mobileads/player/" + script)) {
            return in.readAllBytes();
        }
    }

    private String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void videoAnswerWritesThePlayerFilesAndShowsTheTemplate() throws Exception {
        File files = activity.getFilesDir();
        BelvovikBannerView banner = new BelvovikBannerView(activity);
        banner.setZoneId(AdServerStandIn.VIDEO_ZONE);
        banner.loadAd();
        awaitLoad(banner.loadingThread);

        String vast = text(new File(files, "vast.xml"));
        // The written VAST starts with one space, with no newlines and no XML declaration.
        assertTrue(vast.startsWith(" <VAST version=\"2.0\">"));
        assertTrue(!vast.contains("\n") && !vast.contains("<?xml"));
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        scripts.write(served("video.min.js"));
        scripts.write(served("videojs_5.vast.vpaid.min.js"));
        // script.js must be exactly video.min.js followed by videojs_5.vast.vpaid.min.js.
        assertArrayEquals(scripts.toByteArray(), Files.readAllBytes(new File(files, "script.js").toPath()));
        assertTrue(text(new File(files, "template.html")).contains("callback(null, ' \\u003cVAST version=\\\"2.0\\\"\\u003e"));
        // Single quotes in ad text are escaped with a backslash, so they cannot end the JavaScript
        // string early.
        assertTrue(text(new File(files, "template.html")).contains("Sketch \\'Pro\\'"));
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, which shows that a real MP4 was
        // written.
        assertEquals("ftyp", new String(Files.readAllBytes(new File(files, "test.mp4").toPath()), 4, 4, StandardCharsets.US_ASCII));
        assertEquals("file://" + new File(files, "template.html").getAbsolutePath(),
                shadowOf((MRAIDView) banner.getChildAt(0)).getLastLoadedUrl());

        Files.write(new File(files, "script.js").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        banner.loadAd(AdServerStandIn.VIDEO_ZONE);
        awaitLoad(banner.loadingThread);
        // The second load keeps the changed script.js, but still sends its own ad request.
        assertEquals("kept", text(new File(files, "script.js")));
        assertEquals(2, server.adRequests.size());
    }
}
