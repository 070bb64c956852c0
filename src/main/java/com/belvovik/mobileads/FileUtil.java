package com.belvovik.mobileads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers.
 */
public final class FileUtil
{
  private FileUtil() { }

  /**
   * Writes the text as UTF-8.
   * @param replace true replaces an existing file, false leaves an existing file alone
   */
  public static void writeFile(final File file, final String text, final boolean replace) throws IOException
  {
    if (replace || !file.exists())
    {
      final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      try
      {
        writer.write(text);
      }
      finally
      {
        writer.close();
      }
    }
  }

  /**
   * Reads the whole stream as UTF-8 text and closes it.
   */
  public static String readText(final InputStream in) throws IOException
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    try
    {
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, count);
      }
    }
    finally
    {
      in.close();
    }
    return out.toString("UTF-8");
  }
}
