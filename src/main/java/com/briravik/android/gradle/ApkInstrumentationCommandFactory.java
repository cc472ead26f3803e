/*
 * Builds the external command that instruments a variant's APK. It supplies the ".apk" extension
 * and the shell script name to the base factory, finds the variant's output file through
 * reflection, and adds apksigner-style keystore flags. On top of the base command it extracts the
 * redex Python sources listed in a classpath resource into the task's temporary directory, then
 * exports the path of redex.py through REDEX_PY.
 */
package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.builder.model.SigningConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.gradle.api.Task;
import org.gradle.api.logging.LogLevel;

/**
 * The factory class for command to instrument APK outputs.
 */
public class ApkInstrumentationCommandFactory extends InstrumentationCommand.Factory {
  private static final String INSTRUMENTATION_SHELL_SCRIPT = "instrument_apk.sh";
  private static final String EXTENSION = ".apk";

  @Override
  protected String getExtension() {
    return EXTENSION;
  }

  @Override
  protected String getInstrumentorShellScriptName() {
    return INSTRUMENTATION_SHELL_SCRIPT;
  }

  @Override
  protected File getOutputFile(ApplicationVariant variant, Task ignore) {
    Iterable<BaseVariantOutput> outputs;
    try {
      // getOutputs is called through reflection rather than directly.
      Method getOutputs = BaseVariant.class.getDeclaredMethod("getOutputs");
      // The unchecked cast is not verified element by element, so a ClassCastException is only
      // caught here if the returned object is not an Iterable at all.
      outputs = (Iterable<BaseVariantOutput>) getOutputs.invoke(variant);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get output APK of " + variant.getName(), e);
    }

    // Only the first output is used, so a variant with several outputs is instrumented through its
    // first one alone.
    File output = outputs.iterator().next().getOutputFile();
    if (output == null) {
      throw new HeapGradleException("Empty outputs for " + variant.getName());
    }
    return output;
  }

  @Override
  protected void addSigningConfig(SigningConfig signingConfig, InstrumentationCommand command) {
    // Paths are passed directly as command arguments.
    command.addCmdArg("--ks-key-alias");
    // Arguments are appended in order, each flag followed by its value, so the pairs must stay
    // adjacent.
    command.addCmdArg(signingConfig.getKeyAlias());
    command.addCmdArg("--key-pass");
    // Both passwords are passed in the environment, which apksigner reads in the "env:<name>" form,
    // so they don't show in process listings.
    command.addCmdArg("env:KEY_PASS");
    command.setEnvVar("KEY_PASS", String.valueOf(signingConfig.getKeyPassword()));
    command.addCmdArg("--ks");
    // The keystore is given as an absolute path, so the script can resolve it whatever its working
    // directory.
    command.addCmdArg(signingConfig.getStoreFile().getAbsolutePath());
    command.addCmdArg("--ks-pass");
    command.addCmdArg("env:KS_PASS");
    command.setEnvVar("KS_PASS", String.valueOf(signingConfig.getStorePassword()));
    command.addCmdArg("--ks-type");
    command.addCmdArg(signingConfig.getStoreType());
  }

  /**
   * Turns a label into a path by dropping everything up to "//" and replacing ':' with '/'; for
   * example "//foo/bar:baz.py" gives rhs "foo/bar:baz.py", pkg "foo/bar", tgt "baz.py" and the
   * result "foo/bar/baz.py". Each label must contain ':'.
   */
  private String bazelLabelToResourcePath(String bazelLabel) {
    String rhs = bazelLabel.substring(bazelLabel.indexOf("//") + 2);
    String pkg = rhs.substring(0, rhs.indexOf(':'));
    String tgt = rhs.substring(rhs.indexOf(':') + 1);
    // A root label such as "//:redex.py" has an empty package and maps to just "redex.py", without
    // a leading slash.
    if (pkg.isEmpty()) {
      return tgt;
    }
    return pkg + '/' + tgt;
  }


  @Override
  public InstrumentationCommand createCommand(
      ApplicationVariant variant,
      Task task,
      File instrumentationSpecs,
      Path buildToolsDir,
      LogLevel logLevel,
      Path androidJar) {
    InstrumentationCommand command =
        super.createCommand(variant, task, instrumentationSpecs, buildToolsDir, logLevel, androidJar);
    File tmpDir = task.getTemporaryDir();
    // TODO: Use Bazel's java_binary to create the file with a list of Python resources
    try (BufferedReader br =
        new BufferedReader(
            new InputStreamReader(
                getClass().getResourceAsStream("/tracker/android/redex-py-srcs-list")))) {
      String line;
      while ((line = br.readLine()) != null) {
        String resource = bazelLabelToResourcePath(line);
        // The leading "/" makes the lookup absolute on the classpath, while the same relative path
        // places the file under the temporary directory, keeping the package folders.
        extractResource("/" + resource, tmpDir.toPath().resolve(resource));
      }
    } catch (IOException e) {
      throw new HeapGradleException("Could not extract redex Python resources", e);
    }

    // redex.py is looked up at the root of the temporary directory, which is where a label with an
    // empty package is extracted.
    Path redexPy = tmpDir.toPath().resolve("redex.py");

    // Make the extracted redex.py executable
    ensureExecutable(redexPy);

    command.setEnvVar("REDEX_PY", redexPy.toString());
    return command;
  }
}
