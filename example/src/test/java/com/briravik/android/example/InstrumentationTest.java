/*
 * Runs the host over a fresh copy of the example app, with an APK or AAB built by Apps, and
 * inspects what the package tasks leave behind. The checks cover how signing passwords are passed,
 * whether the signed output verifies, the kept uninstrumented input and the specs file. A disabled
 * variant keeps the APK the host copied, and a dex-less APK fails the package task.
 */
package com.briravik.android.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briravik.android.gradle.HeapGradleException;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** APK and AAB instrumentation after the package tasks. */
public class InstrumentationTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void instrumentsAndSignsTheApk() throws Exception {
    File app = Apps.copy(tmp.getRoot());
    File apk = Apps.apk(tmp.newFolder(), true);
    // The host runs exactly the listed tasks in the listed order and resolves no dependencies, so
    // preflight, resource values and signing validation are named before the package task.
    String printed = Apps.runTraced(app, app.getPath(), "checkHeapRequirementsForFreeDebug",
        "generateFreeDebugResValues", "validateSigningFreeDebug", "packageFreeDebug",
        "--apk", apk.getPath());
    // The debug key's passwords, "android", reach apksigner through the environment.
    assertTrue(printed, printed.contains("--key-pass env:"));
    // With the check above, this keeps the password off the apksigner command line in its literal
    // pass: form.
    assertFalse(printed, printed.contains("pass:android"));

    File output = new File(app, "build/outputs/apk/free/debug/app-free-debug.apk");
    assertTrue(Apps.exec(app, "apksigner", "verify", "-v", output.getPath()).contains("Verifies"));
    // The host copied the input to the variant output before the plugin's actions ran, and the
    // plugin keeps that copy byte for byte under build/tmp/packageFreeDebug.
    assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(
        new File(app, "build/tmp/packageFreeDebug/app-free-debug-uninstrumented.apk").toPath()));
    File specsFile = new File(app, "build/generated/heap/instrumentation_specs.pbtxt");
    String specs = Apps.read(specsFile);
    // Splitting on the name gives two parts when it occurs once with text after it, so the buy
    // handler is listed exactly once.
    assertEquals(specs, 2, specs.split("name: \"OnClickAttributeValue_onBuyClicked\"").length);
    assertTrue(specs, specs.contains("name: \"OnClickAttributeValue_onHelpClicked\""));
    assertTrue(specs, specs.contains("name: \"ViewOnClickListener_onClick\""));
    assertTrue(specs, specs.contains("name: \"View_setOnClickListener\""));
    assertTrue(specs, specs.contains("name: \"AutoInit\""));

    // The paid debug run writes the same specs file, so the reads below see only the paid
    // variant's entries.
    Main.run(app.getPath(), "checkHeapRequirementsForPaidDebug", "validateSigningPaidDebug",
        "packagePaidDebug", "--apk", apk.getPath());
    specs = Apps.read(specsFile);
    assertTrue(specs, specs.contains("name: \"OnClickAttributeValue_onBuyClicked\""));
    assertFalse(specs, specs.contains("AutoInit"));
  }

  @Test
  public void disabledVariantKeepsItsApk() throws Exception {
    File app = Apps.copy(tmp.getRoot());
    File apk = Apps.apk(tmp.newFolder(), true);
    Main.run(app.getPath(), "checkHeapRequirementsForPaidRelease", "packagePaidRelease",
        "--apk", apk.getPath());
    // One file, equal to the input, shows that the paid release package task left the host's copy
    // as it was and wrote nothing else into that directory.
    File[] outputs = new File(app, "build/outputs/apk/paid/release").listFiles();
    assertEquals(1, outputs.length);
    assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(outputs[0].toPath()));
  }

  @Test
  public void failingScriptFailsTheTask() throws Exception {
    File app = Apps.copy(tmp.getRoot());
    File apkWithoutDex = Apps.apk(tmp.newFolder(), false);
    // Main.run calls task actions directly, so the plugin's exception reaches this catch unwrapped
    // and its message can be matched exactly.
    try {
      Main.run(app.getPath(), "checkHeapRequirementsForPaidDebug", "generatePaidDebugResValues",
          "packagePaidDebug",
          "--apk", apkWithoutDex.getPath());
      fail("instrumented an APK without dex files");
    } catch (HeapGradleException e) {
      assertEquals("Heap instrumentation failed with exit status 1", e.getMessage());
    }
  }

  @Test
  public void instrumentsAndSignsTheBundle() throws Exception {
    File app = Apps.copy(tmp.getRoot());
    File aab = Apps.aab(tmp.newFolder());
    String printed = Apps.runTraced(app, app.getPath(), "checkHeapRequirementsForFreeDebug",
        "generateFreeDebugResValues", "validateSigningFreeDebug", "packageFreeDebugBundle",
        "--aab", aab.getPath());
    // For the bundle, jarsigner gets its passwords through the :env form, not as a literal value.
    assertTrue(printed, printed.contains("-storepass:env "));
    assertFalse(printed, printed.contains("pass android"));

    // This is the bundle location and file name that the host read from PackageBundleTask and
    // copied the AAB to.
    File output = new File(app, "build/intermediates/intermediary_bundle/freeDebug/app.aab");
    assertTrue(Apps.exec(app, "jarsigner", "-verify", output.getPath()).contains("jar verified."));
    // jarsigner names the signature file after the alias's first eight characters in upper case,
    // so AndroidDebugKey gives ANDROIDD.SF.
    try (ZipFile bundle = new ZipFile(output)) {
      // Signed with the key alias that the factory passed: the debug key, AndroidDebugKey.
      assertNotNull(bundle.getEntry("META-INF/ANDROIDD.SF"));
      assertNotNull(bundle.getEntry("base/dex/classes.dex"));
    }
    assertArrayEquals(Files.readAllBytes(aab.toPath()), Files.readAllBytes(
        new File(app, "build/tmp/packageFreeDebugBundle/app-uninstrumented.aab").toPath()));
    String specs = Apps.read(new File(app, "build/generated/heap/instrumentation_specs.pbtxt"));
    assertTrue(specs, specs.contains("name: \"OnClickAttributeValue_onBuyClicked\""));
    assertTrue(specs, specs.contains("name: \"AutoInit\""));
  }
}
