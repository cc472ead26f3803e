package com.briravik.android.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.gradle.util.GFileUtils;

/** The example's apps, copied for a test, and the inputs that a test hands the host. */
final class Apps {
  static final File ANDROID_JAR =
      new File(System.getProperty("android.home"), "platforms/android-28/android.jar");

  /** Copies example/app and example/transform-app into root; returns the copy of the app. */
  static File copy(File root) {
    for (String app : Arrays.asList("app", "transform-app")) {
      GFileUtils.copyFile(new File(app, "build.gradle"), new File(root, app + "/build.gradle"));
    }
    GFileUtils.copyDirectory(new File("app/src"), new File(root, "app/src"));
    return new File(root, "app");
  }

  /** An APK with a binary manifest, made by aapt as a build does, and a classes.dex if asked. */
  static File apk(File dir, boolean withDex) throws Exception {
    File apk = new File(dir, "input.apk");
    exec(dir, "aapt", "package", "-f", "-M", new File("app/src/main/AndroidManifest.xml").getAbsolutePath(),
        "-I", ANDROID_JAR.getPath(), "--min-sdk-version", "19", "-F", apk.getPath());
    if (withDex) {
      dex(dir, "classes.dex");
      exec(dir, "aapt", "add", apk.getPath(), "classes.dex");
    }
    return apk;
  }

  /** An AAB with base/manifest/AndroidManifest.xml and base/dex/classes.dex. */
  static File aab(File dir) throws Exception {
    File base = new File(dir, "bundle/base");
    GFileUtils.copyFile(new File("app/src/main/AndroidManifest.xml"),
        new File(base, "manifest/AndroidManifest.xml"));
    dex(base, "dex/classes.dex");
    File aab = new File(dir, "input.aab");
    exec(base.getParentFile(), "python3", "-m", "zipfile", "-c", aab.getPath(), "base");
    return aab;
  }

  private static void dex(File dir, String path) throws Exception {
    File dex = new File(dir, path);
    dex.getParentFile().mkdirs();
    Files.write(dex.toPath(), "dex\n035\0".getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Runs the host on app at the plugin's DEBUG level, where the instrumentation script traces each
   * command it runs; returns what was printed.
   */
  static String runTraced(File app, String... args) throws Exception {
    Files.write(new File(app, "build.gradle").toPath(),
        "\nheap { gradlePluginLogLevel = org.gradle.api.logging.LogLevel.DEBUG }\n"
            .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    // The script's output is printed from its own thread; its last line starts "Instrumented".
    return printed("Instrumented ", args);
  }

  /**
   * Runs the host and returns what it printed, after waiting up to 10 s for the text until to be
   * among it ("" waits for nothing).
   */
  static String printed(String until, String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Main.run(args);
      for (int i = 0; i < 100 && !printed.toString("UTF-8").contains(until); i++) {
        Thread.sleep(100);
      }
    } finally {
      System.setOut(out);
    }
    out.print(printed.toString("UTF-8"));
    return printed.toString("UTF-8");
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Runs a command in dir; returns its output and fails the test on a non-zero status. */
  static String exec(File dir, String... command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  private Apps() {
  }
}
