package com.briravik.android.gradle;

import org.gradle.api.GradleException;

/**
 * Stops the build with a message about the Heap plugin's configuration or work.
 */
public class HeapGradleException extends GradleException {
  public HeapGradleException(String message) {
    super(message);
  }

  public HeapGradleException(String message, Throwable cause) {
    super(message, cause);
  }
}
