/*
 * Evaluates the example app under the host, either as copied or with a build.gradle written by the
 * test, and checks what the plugin adds. Calling Main.run with no task names only evaluates the
 * project, so configuration tests inspect the returned Project directly. Failures during
 * evaluation are matched by walking the exception's cause chain. The tests that do name tasks run
 * resource value generation, preflight checks or licence printing, and read back the files or
 * output those tasks produce.
 */
package com.briravik.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.briravik.android.gradle.Config;
import com.briravik.android.gradle.ConfigMerger;
import com.briravik.android.gradle.HeapGradleException;
import com.briravik.android.gradle.HeapPluginExtension;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Applying the plugin, configuration, resource values, preflight, licence tasks. */
public class PluginTest {
  /**
   * Each test copies the apps into its own root, so a rewritten build.gradle or generated
   * resources never reach another test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The android block is left open; each test appends its own entries and the closing brace. The
   * application plugin is applied before this plugin, which needs it.
   */
  private static final String ANDROID = "apply plugin: 'com.android.application'\n"
      + "apply plugin: 'com.briravik.android'\n"
      + "android {\n  compileSdkVersion 28\n  buildToolsVersion '28.0.3'\n"
      + "  defaultConfig { minSdkVersion 19 }\n";

  /**
   * The apps are copied first so the project has its sources; only build.gradle is then replaced.
   */
  private Project evaluate(String buildGradle) throws Exception {
    File app = Apps.copy(tmp.getRoot());
    Files.write(new File(app, "build.gradle").toPath(), buildGradle.getBytes(StandardCharsets.UTF_8));
    return Main.run(app.getPath());
  }

  /**
   * Keys are variant names as Android reports them, such as offDebug, each mapped to the merged
   * configuration for that variant.
   */
  private static Map<String, Config> mergedConfigs(Project project) {
    AppExtension android = project.getExtensions().getByType(AppExtension.class);
    ConfigMerger merger = ConfigMerger.from(android);
    Map<String, Config> configs = new HashMap<>();
    for (ApplicationVariant variant : android.getApplicationVariants()) {
      configs.put(variant.getName(), merger.getMergedConfig(variant));
    }
    return configs;
  }

  /**
   * Gradle may wrap an evaluation failure, so every message in the chain is collected, with the
   * plugin's own exceptions marked by a prefix.
   */
  private static String causeMessages(Throwable t) {
    StringBuilder messages = new StringBuilder();
    for (; t != null; t = t.getCause()) {
      messages.append(t instanceof HeapGradleException ? "HeapGradleException: " : "")
          .append(t.getMessage()).append('\n');
    }
    return messages.toString();
  }

  private void assertEvaluationFails(String buildGradle, String message) throws Exception {
    try {
      evaluate(buildGradle);
      fail("evaluated: " + buildGradle);
    } catch (Exception e) {
      // Requiring the prefix means the message must come from the plugin's own exception, not
      // merely from a wrapper that quotes it.
      assertTrue(causeMessages(e), causeMessages(e).contains("HeapGradleException: " + message));
    }
  }

  @Test
  public void appliesAfterTheApplicationPlugin() throws Exception {
    Project project = Main.run(Apps.copy(tmp.getRoot()).getPath());
    assertNotNull(project.getExtensions().findByType(HeapPluginExtension.class));
    AppExtension android = project.getExtensions().getByType(AppExtension.class);
    // The example app yields six variants, and each must have a preflight task in the plugin's
    // group.
    assertEquals(6, android.getApplicationVariants().size());
    for (ApplicationVariant variant : android.getApplicationVariants()) {
      // The task name is the prefix plus the variant name with its first letter upper-cased, so
      // freeDebug gives checkHeapRequirementsForFreeDebug.
      Task preflight = project.getTasks().getByName("checkHeapRequirementsFor"
          + variant.getName().substring(0, 1).toUpperCase() + variant.getName().substring(1));
      assertEquals("heap", preflight.getGroup());
    }
  }

  @Test
  public void failsWithoutTheApplicationPlugin() throws Exception {
    assertEvaluationFails("apply plugin: 'com.briravik.android'\n",
        "Heap Gradle plugin requires android application plugin");
  }

  @Test
  public void mergesFlavorOverBuildTypeOverDefaultConfig() throws Exception {
    // Trace of the merge: for offDebug, the off flavor's false overrides debug's true, and envId
    // comes from debug. For onDebug, enabled comes from debug, while autoInit and envId come from
    // on. For onRelease, only defaultConfig sets enabled, to false. For offRelease, only
    // defaultConfig sets envId, to default.
    Map<String, Config> configs = mergedConfigs(evaluate(ANDROID
        + "  defaultConfig { ext.heapEnabled = false; ext.heapEnvId = 'default' }\n"
        + "  buildTypes { debug { ext.heapEnabled = true; ext.heapEnvId = 'debug' } }\n"
        + "  flavorDimensions 'd'\n"
        + "  productFlavors {\n"
        + "    off { dimension 'd'; ext.heapEnabled = false }\n"
        + "    on { dimension 'd'; ext.heapAutoInit = true; ext.heapEnvId = 'on' }\n"
        + "  }\n}\n"));
    assertFalse(configs.get("offDebug").enabled());
    assertEquals("debug", configs.get("offDebug").envId());
    assertTrue(configs.get("onDebug").enabled());
    assertTrue(configs.get("onDebug").autoInit());
    assertEquals("on", configs.get("onDebug").envId());
    assertFalse(configs.get("onRelease").enabled());
    assertEquals("default", configs.get("offRelease").envId());
  }

  @Test
  public void rejectsWrongConfiguration() throws Exception {
    // A String 'true' is rejected, and defaultConfig is reported as main.
    assertEvaluationFails(ANDROID + "  defaultConfig { ext.heapEnabled = 'true' }\n}\n",
        "Expected main.ext.heapEnabled to be a Boolean");
    // Setting the enabled flag both as a property and as a key of the heap map in one build type
    // is rejected.
    assertEvaluationFails(ANDROID
            + "  buildTypes { debug { ext.heapEnabled = true; ext.heap = [enabled: true] } }\n}\n",
        "in debug: at most one of heapEnabled and ext.heap[\"enabled\"] can be set");
    // In release, auto-init without an environment id is rejected.
    assertEvaluationFails(ANDROID + "  buildTypes { release { ext.heapAutoInit = true } }\n}\n",
        "in release: heapAutoInit requires heapEnvId to be set");
  }

  @Test
  public void addsResourceValuesPerVariant() throws Exception {
    File app = Apps.copy(tmp.getRoot());
    // Only the resource value tasks run, and each writes generated.xml under
    // resValues/flavor/buildType.
    Main.run(app.getPath(), "generateFreeDebugResValues", "generatePaidDebugResValues",
        "generatePaidReleaseResValues");
    String values = "build/generated/res/resValues/%s/values/generated.xml";
    String freeDebug = Apps.read(new File(app, String.format(values, "free/debug")));
    assertTrue(freeDebug, freeDebug.contains(
        "<string name=\"com.briravik.android.autoInitEnvId\" translatable=\"false\">1234567890</string>"));
    assertTrue(freeDebug, freeDebug.contains(
        "<string name=\"com.briravik.android.libraryVersion\" translatable=\"false\">1.2.3</string>"));
    String paidDebug = Apps.read(new File(app, String.format(values, "paid/debug")));
    assertTrue(paidDebug, paidDebug.contains("<bool name=\"com.briravik.android.extPropEnabled\">true</bool>"));
    // The paid debug variant gets no auto-init environment id string.
    assertFalse(paidDebug, paidDebug.contains("autoInitEnvId"));
    String paidRelease = Apps.read(new File(app, String.format(values, "paid/release")));
    // Splitting on the shared prefix and subtracting one counts the entries: three parts mean two
    // entries, here the package name and the applied flag.
    assertEquals(paidRelease, 2, paidRelease.split("name=\"com.briravik.android.").length - 1);
    assertTrue(paidRelease, paidRelease.contains(
        "<string name=\"com.briravik.android.buildConfigPkgName\" translatable=\"false\">com.briravik.android.sample</string>"));
    assertTrue(paidRelease, paidRelease.contains("<bool name=\"com.briravik.android.pluginApplied\">true</bool>"));
  }

  @Test
  public void preflightPassesOnlyForAnEnabledVariantWithMinSdkUpTo23() throws Exception {
    // Only freeDebug is expected to do work; paidRelease and modernDebug run their preflight
    // without doing any.
    Project project = Main.run(Apps.copy(tmp.getRoot()).getPath(), "checkHeapRequirementsForFreeDebug",
        "checkHeapRequirementsForPaidRelease", "checkHeapRequirementsForModernDebug");
    assertTrue(project.getTasks().getByName("checkHeapRequirementsForFreeDebug").getDidWork());
    assertFalse(project.getTasks().getByName("checkHeapRequirementsForPaidRelease").getDidWork());
    assertFalse(project.getTasks().getByName("checkHeapRequirementsForModernDebug").getDidWork());
  }

  @Test
  public void licenceTasksPrintTheirText() throws Exception {
    // Every string contains "", so printed returns at once without waiting for late output.
    String text = Apps.printed("", Apps.copy(tmp.getRoot()).getPath(), "heapLicense", "heapNotice",
        "heapGuavaLicenseInfo");
    assertTrue(text, text.contains("Copyright (c) briravik. All rights reserved."));
    assertTrue(text, text.contains("This plugin uses the following third-party libraries"));
    assertTrue(text, text.contains("Guava (com.google.guava:guava)"));
  }
}
