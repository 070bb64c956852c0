package com.belvovik.sketch;

/**
 * File helpers of Sketch.
 */
public final class FileHelper {

    /**
     * Called back with the request code once the file permission asked for is granted.
     */
    public interface MyCallback {
        void returning(int requestCode);
    }
}
