package com.belvovik.mobileads;

import java.io.IOException;
import java.io.InputStream;

/**
 * The player scripts that the video template loads as script.js: video.js 5 and its
 * videojs-vast-vpaid plugin, served by the npm registry and put on the class path by the build.
 * Appended together with no separator they make script.js.
 */
public final class ScriptAssets
{
  public static final String[] lines = {
          read("player/video.min.js"),
          read("player/videojs_5.vast.vpaid.min.js")
  };

  private ScriptAssets() { }

  private static String read(final String name)
  {
    final InputStream in = ScriptAssets.class.getResourceAsStream(name);
    if (in == null)
    {
      throw new IllegalStateException("Player script missing from the class path: " + name);
    }
    try
    {
      return FileUtil.readText(in);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
