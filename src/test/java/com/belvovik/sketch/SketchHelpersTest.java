/*
 * Runs under Robolectric to check the about dialog and the storage-permission flow of
 * ActivityHelper. A fresh SketchActivity is built before each test, and permission results are fed
 * in by hand through onRequestPermissionsResult. Each request code the callback hands back is kept
 * in a list, so the tests can see how often the callback fired and for which request.
 */
package com.belvovik.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SketchHelpersTest {
    /**
     * The two storage permissions, in the order the request must list them; the rationale test
     * flags only the second, the write permission.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** An app screen built on ActivityHelper. */
    public static final class SketchActivity extends ActivityHelper {
    }

    private SketchActivity activity;
    private final List<Integer> returned = new ArrayList<>();
    /**
     * Appends each request code it is given, so a duplicate or missing callback shows up in the
     * list's contents.
     */
    private final FileHelper.MyCallback callback = new FileHelper.MyCallback() {
        @Override
        public void returning(int requestCode) {
            returned.add(requestCode);
        }
    };

    @Before
    public void createActivity() {
        // setup() takes the activity through create, start and resume, so dialogs shown from it
        // have a window to attach to.
        activity = Robolectric.buildActivity(SketchActivity.class).setup().get();
    }

    @Test
    public void aboutDialogShowsTitleAndLayoutAndOkDismissesIt() {
        AboutDialog dialog = new AboutDialog(activity);
        dialog.show();

        assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle());
        assertTrue(dialog.isShowing());
        // The OK button comes from the dialog's own layout; clicking it must close the dialog.
        dialog.findViewById(R.id.about_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void grantedRequestCallsBackOnceAndDeniedDoesNot() {
        activity.requestFilePermission(ActivityHelper.REQUEST_SAVE, callback);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ActivityHelper.REQUEST_SAVE, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The same granted result is delivered twice, yet the check below expects one entry, so
        // the callback must fire at most once per request.
        activity.onRequestPermissionsResult(ActivityHelper.REQUEST_SAVE, STORAGE, granted);
        activity.onRequestPermissionsResult(ActivityHelper.REQUEST_SAVE, STORAGE, granted);
        assertEquals(Arrays.asList(ActivityHelper.REQUEST_SAVE), returned);

        activity.requestFilePermission(ActivityHelper.REQUEST_SHARE, callback);
        // Both permissions are denied here, so the list must still hold only the earlier save
        // code.
        activity.onRequestPermissionsResult(ActivityHelper.REQUEST_SHARE, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(ActivityHelper.REQUEST_SAVE), returned);
    }

    @Test
    public void rationaleDialogComesFirstAndOkMakesTheRequest() {
        // With a rationale due for the write permission, requestFilePermission must explain first
        // instead of asking at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);

        activity.requestFilePermission(ActivityHelper.REQUEST_INIT, callback);
        // No permission request has been made yet while the explanation dialog is showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_storage_title), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click handler reaches the activity through a message on the main looper, so
        // it must be run before the request can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ActivityHelper.REQUEST_INIT, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
