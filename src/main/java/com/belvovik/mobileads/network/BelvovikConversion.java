package com.belvovik.mobileads.network;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Utility for reporting campaign conversions to the tracking server.
 */
public final class BelvovikConversion {
    /**
     * Held weakly so this helper does not keep the activity alive. Once the activity is collected,
     * ConversionTask's constructor throws NullPointerException.
     */
    private WeakReference<Activity> activityRef;

    public BelvovikConversion(@NonNull Activity context){
        activityRef = new WeakReference<>(context);
    }

    /**
     * Method used to transfer the conversion data to the server
     *
     * @param campaignId
     *          - represents an integer identifier for the campaign, must be positive.
     * @param trackingId
     *          - represents the conversion type, must not be empty.
     * @param params
     *          - represents a custom set of parameters for the conversion, or can be null
     *
     * @throws IllegalArgumentException
     */
    public final void reportConversion(final int campaignId, final String trackingId, final HashMap params){
        // Checked on the caller's thread so bad input fails before any task starts. Zero counts as
        // invalid.
        if(campaignId <= 0){
            throw new IllegalArgumentException("Invalid campaign ID.");
        }
        if(trackingId == null || trackingId.isEmpty()){
            throw new IllegalArgumentException("Invalid conversion type : empty.");
        }

        ConversionTask task = new ConversionTask(activityRef.get());
        task.params = params;
        // Index 0 holds the campaign id and index 1 the tracking id, for example {"42", "signup"}.
        task.execute(new String[]{String.valueOf(campaignId), trackingId});
    }
}
