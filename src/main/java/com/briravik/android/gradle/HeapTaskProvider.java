/*
 * Puts a lazily registered TaskProvider and an already created Task behind one interface, so
 * callers read a task's name and fetch the task the same way for both. The two providerFor
 * overloads choose the wrapper by argument type.
 */
package com.briravik.android.gradle;

import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

/**
 * A task reached through a TaskProvider or directly; asking only its name does not create it.
 */
public abstract class HeapTaskProvider<T extends Task> {
  public abstract String getName();

  public abstract T get();

  /**
   * getName() reads the provider's name, while get() calls provider.get(), which makes Gradle
   * create and configure the task if it has not yet done so.
   */
  static <T extends Task> HeapTaskProvider<T> providerFor(final TaskProvider<T> provider) {
    return new HeapTaskProvider<T>() {
      @Override
      public String getName() {
        return provider.getName();
      }

      @Override
      public T get() {
        return provider.get();
      }
    };
  }

  /**
   * The task already exists, so both methods answer straight from it.
   */
  static <T extends Task> HeapTaskProvider<T> providerFor(final T task) {
    return new HeapTaskProvider<T>() {
      @Override
      public String getName() {
        return task.getName();
      }

      @Override
      public T get() {
        return task;
      }
    };
  }
}
