/*
 * Turns Base64 image text into a Drawable by decoding it to bytes, decoding those bytes to a
 * Bitmap, then wrapping it with the given resources.
 */
package com.belvovik.mobileads;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

public final class DrawableDecoder
{
  public static Drawable decodeBase64Drawable(final Resources resources, final String encodedImage)
  {
    final byte[] decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);

    // Bytes that do not form an image give a null bitmap.
    final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

    return new BitmapDrawable(resources, bitmap);
  }
}
