package com.belvovik.mobileads;

/**
 * Receives the outcome of an AdRequestTask on the main thread.
 */
public interface myNetworkCallback
{
  /**
   * The server answered with success.
   * @param url requested URL
   * @param body answer body, the ad's HTML or VAST text
   * @param refreshRate seconds from the HTTP-X-ADS-REFRESH-RATE header, -1 when missing
   * @param isXml whenever the answer's Content-Type is application/xml (a video ad)
   */
  void onSuccess(final String url, final String body, final int refreshRate, final boolean isXml);

  /** No answer, or an answer with an error status */
  void onError(final BelvovikError error);
}
