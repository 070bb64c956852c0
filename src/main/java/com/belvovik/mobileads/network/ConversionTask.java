/*
 * Sends one conversion report off the main thread. BelvovikConversion builds the task with an
 * Activity and optional extras, then executes it with the campaign id and tracking id as strings.
 * trackConversion merges the extras into the standard conversion parameters, issues one request
 * and logs the outcome. Failures inside the request are caught and logged, not thrown.
 */
package com.belvovik.mobileads.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belvovik.mobileads.AdNetworkClient;
import com.belvovik.mobileads.RequestParams;

import java.util.HashMap;
import java.util.Map;

final class ConversionTask extends AsyncTask {
    private Activity activity;
    /**
     * Set by the caller after construction and before execute; null means no extras.
     */
    HashMap params; // custom params


    public ConversionTask(Activity context){
        // Rejects null here, and the caller passes activityRef.get(), which is null once the
        // Activity is gone.
        if(context == null){
            throw new NullPointerException("Context can't be null");
        }
        activity = context;
    }

    // Sends the conversion request and logs the result
    private Void trackConversion(String... args) {
        if(activity != null) {
            try {
                // client initialization
                AdNetworkClient.getInstance(activity);

                final String campaign = args[0];
                final String trackId = args[1];
                final HashMap extra = this.params;

                // conversion parameters
                final Map<String, String> params = RequestParams.conversionParams(campaign, trackId);
                if(extra != null){
                    // Extras go in last, so any key also made by conversionParams takes the
                    // caller's value.
                    params.putAll(extra);
                }

                final String url = "http://tracker.example/ad/event.php";
                // start conversion request
                if (AdNetworkClient.request(url, params, null, String.class, false).isSuccessful()) {
                    Log.d("[Ads_SDK]", "Conversion tracked");
                } else {
                    Log.e("[Ads_SDK]", "Conversion tracking failed: bad response");
                }
            } catch (Exception e) {
                Log.e("[Ads_SDK]", "Install tracker: Conversion tracking failed, error: " + e);
            }

        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The caller passes a String[] as the single varargs argument, so it becomes the array
        // itself and this cast holds.
        String[] arrayParam = (String[]) params;


        return trackConversion(arrayParam);
    }
}
