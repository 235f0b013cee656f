package org.sf.mustru.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * String functions used by the servlets.
 */
public final class StringTools {
  private static Logger logger = Logger.getLogger(StringTools.class.getName());

  /**
   * Return the extension of a file name, "" when it has none.
   */
  public static String getSuffix(String filename) {
    String name = new File(filename).getName();
    int dot = name.lastIndexOf('.');
    // dot <= 0 also gives "" for names like .profile. For example, dir/a.tar.gz gives gz.
    return (dot <= 0) ? "" : name.substring(dot + 1);
  }

  /**
   * Return the hex SHA digest of a string.
   */
  public static String shaDigest(String text) {
    StringBuilder hex = new StringBuilder();
    try {
      // "SHA" is SHA-1, which gives 20 bytes and so 40 hex characters.
      for (byte b : MessageDigest.getInstance("SHA").digest(text.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
    } catch (NoSuchAlgorithmException e) {
      logger.error("Could not compute digest: " + e.getMessage());
    }
    return hex.toString();
  }

  /**
   * Drop the control characters, other than white space, from a text.
   */
  public static String filterChars(String text) {
    // \p{Cntrl} covers ASCII controls. Tabs, newlines and carriage returns are kept because they
    // are white space.
    return text.replaceAll("[\\p{Cntrl}&&[^\\s]]", "");
  }

  /**
   * Cut a text near len characters and end it with count fill characters.
   * 
   * @param atWord
   *          cut at the last word boundary before len
   */
  public static String fillin(String text, int len, boolean atWord, char fill,
      int count) {
    if (text.length() <= len)
      return text;
    // For "hello world" with len 8, the cut is at the space at 5, giving hello. With no space in
    // range, or one only at 0, the cut is at len.
    int end = atWord ? text.lastIndexOf(' ', len) : len;
    if (end <= 0)
      end = len;
    StringBuilder sb = new StringBuilder(text.substring(0, end));
    for (int i = 0; i < count; i++)
      sb.append(fill);
    return sb.toString();
  }
}
