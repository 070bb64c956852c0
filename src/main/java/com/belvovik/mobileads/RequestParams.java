package com.belvovik.mobileads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the parameters of the requests sent to the ad server and the tracker.
 * Uses the Context that AdNetworkClient was initialized with.
 */
public final class RequestParams
{
  private RequestParams() { }

  /**
   * Query parameters of an ad request: the zone and the device facts the server selects ads by.
   */
  public static Map<String, String> buildParams(final String zone)
  {
    final Context context = AdNetworkClient.getContext();
    final Map<String, String> params = new HashMap<>();
    params.put("zone", zone);
    params.put("connection", AdNetworkClient.getConnectionType());
    final String carrier = AdNetworkClient.getCarrierName();
    params.put("carrier", carrier == null ? "" : carrier);
    params.put("screen", AdUtils.getScreenClass(context));
    params.put("orientation", AdUtils.getOrientation(context));
    params.put("battery", AdUtils.getBatteryState(context));
    params.put("location", AdUtils.getLocationString(context));
    params.put("test", Belvovik.isTestMode() ? "1" : "0");
    return params;
  }

  /**
   * Request body with the packages of the user installed applications.
   */
  public static JSONObject installedAppsParam()
  {
    final JSONObject body = new JSONObject();
    try
    {
      body.put("apps", AdUtils.getInstalledAppPackages(AdNetworkClient.getContext()));
    }
    catch (JSONException ignored) { }
    return body;
  }

  /**
   * Query parameters of a conversion report; the caller adds its extras to the returned map.
   */
  public static Map<String, String> conversionParams(final String campaign, final String trackId)
  {
    final Map<String, String> params = new HashMap<>();
    params.put("campaign", campaign);
    params.put("track_id", trackId);
    return params;
  }
}
