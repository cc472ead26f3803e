package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.SigningConfig;

import java.io.File;
import java.lang.reflect.Method;

import org.gradle.api.Task;

/**
 * The factory class for command to instrument AAB outputs.
 */
public class AabInstrumentationCommandFactory extends InstrumentationCommand.Factory {
  private static final String INSTRUMENTATION_SHELL_SCRIPT = "instrument_aab.sh";
  private static final String EXTENSION = ".aab";

  @Override
  protected String getExtension() {
    return EXTENSION;
  }

  @Override
  protected String getInstrumentorShellScriptName() {
    return INSTRUMENTATION_SHELL_SCRIPT;
  }

  @Override
  protected File getOutputFile(ApplicationVariant variant, Task task) {
    try {
      // The bundle task's folder and file name are reached through reflection, as its class is
      // internal to the Android Gradle plugin.
      Method getBundleLocation = task.getClass().getMethod("getBundleLocation");
      Method getFileName = task.getClass().getMethod("getFileName");
      return new File((File) getBundleLocation.invoke(task), (String) getFileName.invoke(task));
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get output AAB of " + variant.getName(), e);
    }
  }

  @Override
  protected void addSigningConfig(SigningConfig signingConfig, InstrumentationCommand command) {
    // jarsigner options, then the key alias, which the script passes after the bundle. The
    // passwords are passed in the environment, so they don't show in process listings.
    command.addCmdArg("-keystore");
    command.addCmdArg(signingConfig.getStoreFile().getAbsolutePath());
    command.addCmdArg("-storetype");
    command.addCmdArg(signingConfig.getStoreType());
    command.addCmdArg("-storepass:env");
    command.addCmdArg("KS_PASS");
    command.setEnvVar("KS_PASS", String.valueOf(signingConfig.getStorePassword()));
    command.addCmdArg("-keypass:env");
    command.addCmdArg("KEY_PASS");
    command.setEnvVar("KEY_PASS", String.valueOf(signingConfig.getKeyPassword()));
    command.addCmdArg(signingConfig.getKeyAlias());
  }
}
