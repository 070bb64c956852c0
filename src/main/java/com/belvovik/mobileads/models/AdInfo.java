package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad as the server answered it. Parcelable, so a banner can save it and the interstitial
 * activity can receive it in its intent.
 */
public final class AdInfo implements Parcelable
{
  /** The ad's HTML, or the VAST text of a video ad */
  public final String html;
  public final boolean isVideo;
  /** Seconds between refreshes as the server set them, -1 when not set */
  public final int refreshRate;

  public AdInfo(final String url, final String body, final int refreshRate, final boolean isXml)
  {
    this.html = body;
    this.refreshRate = refreshRate;
    this.isVideo = isXml;
  }

  private AdInfo(final Parcel in)
  {
    html = in.readString();
    isVideo = in.readByte() != 0;
    refreshRate = in.readInt();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags)
  {
    dest.writeString(html);
    dest.writeByte((byte) (isVideo ? 1 : 0));
    dest.writeInt(refreshRate);
  }

  public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>()
  {
    @Override
    public AdInfo createFromParcel(final Parcel in)
    {
      return new AdInfo(in);
    }

    @Override
    public AdInfo[] newArray(final int size)
    {
      return new AdInfo[size];
    }
  };
}
