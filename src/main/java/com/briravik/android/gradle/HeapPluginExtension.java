/*
 * Holds two settings of the `heap` block, with bean-style getters and setters that Gradle maps
 * onto build-script assignments; the OS-check override starts false and the log level starts null.
 */
package com.briravik.android.gradle;

import org.gradle.api.logging.LogLevel;

/**
 * The `heap { ... }` block of the module's `build.gradle` file.
 */
public class HeapPluginExtension {
  private boolean overrideOsCheck = false;
  /**
   * Stays null until a build script assigns a level, so this getter can return null.
   */
  private LogLevel gradlePluginLogLevel = null;

  public boolean getOverrideOsCheck() {
    return overrideOsCheck;
  }

  public void setOverrideOsCheck(boolean overrideOsCheck) {
    this.overrideOsCheck = overrideOsCheck;
  }

  public LogLevel getGradlePluginLogLevel() {
    return gradlePluginLogLevel;
  }

  public void setGradlePluginLogLevel(LogLevel gradlePluginLogLevel) {
    this.gradlePluginLogLevel = gradlePluginLogLevel;
  }
}
