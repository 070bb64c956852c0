package com.belvovik.mobileads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known location.
 */
final class LocationHelper
{
  private LocationHelper() { }

  /**
   * @return the newest last-known fix of all providers, or null without a location permission
   * or without any fix
   */
  @SuppressLint("MissingPermission")
  static Location getLastLocation(final Context context)
  {
    Location newest = null;
    if (AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            || AdUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
    {
      final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      for (final String provider : manager.getProviders(true))
      {
        final Location location = manager.getLastKnownLocation(provider);
        if (location != null && (newest == null || location.getTime() > newest.getTime()))
        {
          newest = location;
        }
      }
    }
    return newest;
  }
}
