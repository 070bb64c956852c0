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
    final Drawable icon;

    final byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);

    final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

    icon = new BitmapDrawable(resources, decodedByte);

    return icon;
  }
}
