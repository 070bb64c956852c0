package com.belvovik.mobileads;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

/**
 * Status, headers and body of an answered HTTP request.
 */
public final class HttpResponse
{
  public final String url;
  public final int status;
  public final String body;
  private final HttpURLConnection connection;

  /**
   * Reads the answer of the connection; the body of an error answer is read too.
   *
   * @param responseType type the caller expects the body as; only String is read
   */
  public HttpResponse(final HttpURLConnection connection, final Type responseType) throws IOException
  {
    this.connection = connection;
    this.url = connection.getURL().toString();
    this.status = connection.getResponseCode();
    final InputStream in = isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
    this.body = in == null ? "" : FileUtil.readText(in);
  }

  /** True for a 2xx status */
  public boolean isSuccessful()
  {
    return status >= 200 && status < 300;
  }

  /** Value of the named response header, or null when the answer has none */
  public String getHeader(final String name)
  {
    return connection.getHeaderField(name);
  }
}
