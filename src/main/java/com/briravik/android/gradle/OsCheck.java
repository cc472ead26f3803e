package com.briravik.android.gradle;

import java.util.Locale;

/**
 * Tells the operating system that the build runs on.
 */
public class OsCheck {
  private static String osName() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  }

  public static boolean isMac() {
    return osName().startsWith("mac");
  }

  public static boolean isLinux() {
    return osName().startsWith("linux");
  }
}
