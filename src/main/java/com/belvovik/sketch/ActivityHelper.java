/*
 * A base activity that asks for storage read and write permission and runs a caller's callback
 * once the permission is granted. requestFilePermission stores the callback under its request
 * code, first showing an explanation dialog when the system says one is needed, and
 * onRequestPermissionsResult looks the callback up by the same code. The callback runs only when
 * the first result is granted, and its entry is removed either way, so each code holds at most one
 * pending callback.
 */
package com.belvovik.sketch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

public abstract class ActivityHelper extends Activity {

    public static final int REQUEST_INIT = 1;

    public static final int REQUEST_SHARE = 2;

    public static final int REQUEST_SAVE = 3;

    /**
     * Keyed by request code; a second request with the same code replaces the callback still
     * waiting.
     */
    Map<Integer, FileHelper.MyCallback> callbacks = new HashMap<>();

    protected final void requestFilePermission(final int requestCode, final FileHelper.MyCallback callback) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_storage_title);
            builder.setCancelable(true);
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On this path nothing is stored or requested until OK is pressed;
                            // cancelling the dialog leaves no callback behind.
                            callbacks.put(requestCode, callback);
                            ActivityCompat.requestPermissions(ActivityHelper.this,
                                    new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    requestCode);
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            callbacks.put(requestCode, callback);
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        FileHelper.MyCallback callback = callbacks.get(requestCode);

        if (callback != null) {
            // Only the first requested permission, READ, is checked; an empty result array, as
            // from an interrupted request, counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                callback.returning(requestCode);

            }
            callbacks.remove(requestCode);
        }
    }
}
