package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ApiVersion;
import com.android.builder.model.SigningConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.Task;
import org.gradle.api.logging.LogLevel;

/**
 * A command to invoke the instrumentor script, with some environment variables configured.
 */
public final class InstrumentationCommand {
  private final List<String> cmdArgs;
  private final Map<String, String> envVars;
  /**
   * Working directory of the script; the script, binary and artifacts are all placed here.
   */
  private final File tmpDir;

  // Don't construct this directly. Instead, use a Factory subclass and call createCommand.
  protected InstrumentationCommand(File tmpDir) {
    this.cmdArgs = new ArrayList<>();
    this.envVars = new HashMap<>();
    this.tmpDir = tmpDir;
  }

  // Used by Factory to set up the command.
  protected void addCmdArg(String arg) {
    cmdArgs.add(arg);
  }

  // Used by Factory to set up the command.
  protected void setEnvVar(String key, String val) {
    envVars.put(key, val);
  }

  /**
   * Output is drained on its own thread so a full pipe cannot stall the child process.
   */
  private void processStream(final InputStream stream) {
    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try (BufferedReader br =
                    new BufferedReader(new InputStreamReader(stream))) {
                  String line;
                  while ((line = br.readLine()) != null) {
                    System.out.println(line);
                  }
                } catch (IOException e) {
                  System.out.println("Unable to print instrumentor script output: " + e);
                }
              }
            });
    t.start();
  }

  public void run() {
    ProcessBuilder pb = new ProcessBuilder(cmdArgs);
    // The child inherits this process's environment; the variables set by the Factory override it.
    Map<String, String> env  = pb.environment();
    env.putAll(envVars);
    pb.directory(tmpDir);
    // Stderr is merged into stdout, so one reader thread consumes both.
    pb.redirectErrorStream(true);

    try {
      Process p = pb.start();
      processStream(p.getInputStream());
      // The exit status is read only after the process ends; any non-zero status fails the build.
      p.waitFor();
      int exitValue = p.exitValue();
      if (exitValue != 0) {
        throw new HeapGradleException(
            "Heap instrumentation failed with exit status " + exitValue);
      }
    } catch (IOException e) {
      throw new HeapGradleException("Could not execute instrumentor script", e);
    } catch (InterruptedException e) {
      throw new HeapGradleException("Instrumentor script interrupted", e);
    }
  }

  /**
   * Base for creating an InstrumentationCommand. Subclasses supply the artifact location,
   * extension, script name and signing configuration; the common `createCommand` method
   * builds the command from them.
   */
  public static abstract class Factory {
    abstract protected File getOutputFile(ApplicationVariant variant, Task task);

    abstract protected String getExtension();

    abstract protected String getInstrumentorShellScriptName();

    abstract protected void addSigningConfig(SigningConfig sc, InstrumentationCommand ic);

    /**
     * Simply extract a classpath resource to a filesystem path.
     *
     * @param res path to a classpath resource
     * @param dst path to a file that we extract the resource to.
     */
    protected final void extractResource(String res, Path dst) {
      try {
        Path parent = dst.getParent();
        if (parent != null) {
          Files.createDirectories(parent);
        }
        // REPLACE_EXISTING lets repeated builds overwrite files left in the task's temporary
        // directory.
        try (InputStream in = HeapPlugin.class.getResourceAsStream(res)) {
          Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (IOException e) {
        throw new HeapGradleException("Could not extract resources " + res + " to " + dst, e);
      }
    }

    protected final void ensureExecutable(Path path) {
      File file = path.toFile();
      // setExecutable is attempted only when the file is not already executable.
      if (!file.canExecute() && !file.setExecutable(true)) {
        throw new HeapGradleException("Cannot set executable: " + file);
      }
    }

    private void moveFile(Path from, Path to) {
      try {
        // Overwrites an uninstrumented copy left by an earlier run.
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new HeapGradleException(
            "Could not move " + from.toString() + " to " + to.toString(), e);
      }
    }

    // Logic shared by all instrumentation tasks; the parts that differ are supplied by
    // the classes derived from this abstract class.
    public InstrumentationCommand createCommand(
        ApplicationVariant variant,
        Task task,
        File instrumentationSpecs,
        Path buildToolsDir,
        LogLevel logLevel,
        Path androidJar) {
      File tmpDir = task.getTemporaryDir();

      // Instrumentation Script
      Path instrumentorScript =
          tmpDir.toPath().resolve(getInstrumentorShellScriptName());
      extractResource(
          "/tracker/android/scripts/" + getInstrumentorShellScriptName(),
          instrumentorScript);
      ensureExecutable(instrumentorScript);

      // Instrumentation Binaries
      Path instrumentor = tmpDir.toPath().resolve("instrumentor");
      // On other systems nothing is extracted, so the check below passes only if an executable
      // file is already at this path.
      if (OsCheck.isMac()) {
        extractResource("/tracker/android/instrumentor/instrumentor", instrumentor);
      } else if (OsCheck.isLinux()) {
        extractResource(
            "/tracker/android/instrumentor/instrumentor_linux_x86_64", instrumentor);
      }

      // There might already be a file at the path 'instrumentor' that is not executable,
      // so make sure the owner can execute it.
      ensureExecutable(instrumentor);

      // Get the name of the uninstrumented artifact
      File origArtifact = getOutputFile(variant, task);
      // For example, "app-release.apk" with extension ".apk" becomes
      // "app-release-uninstrumented.apk".
      String uninstrumentedArtifactName = origArtifact
          .getName()
          .replace(this.getExtension(), "-uninstrumented" + this.getExtension());
      Path uninstrumentedArtifact = tmpDir.toPath().resolve(uninstrumentedArtifactName);

      // The instrumentor reads from the uninstrumentedArtifact path and writes to the
      // origArtifact path, so we move the original artifact to the uninstrumented path.
      moveFile(origArtifact.toPath(), uninstrumentedArtifact);

      final InstrumentationCommand command = new InstrumentationCommand(tmpDir);
      // Argument order is script, input artifact, output artifact, specs.
      command.addCmdArg(instrumentorScript.toString());
      command.addCmdArg(uninstrumentedArtifact.toString());
      command.addCmdArg(origArtifact.toString());
      command.addCmdArg(instrumentationSpecs.toString());

      SigningConfig signingConfig = variant.getSigningConfig();
      if (signingConfig != null) {
        // SIGN is set only when the variant has a signing config; the subclass adds the remaining
        // signing settings.
        command.setEnvVar("SIGN", "1");
        addSigningConfig(signingConfig, command);
      }

      Path redexConfig = tmpDir.toPath().resolve("config.json");
      extractResource("/tracker/android/instrumentor/data/config.json", redexConfig);

      // Build tools come first on PATH, so their versions win over any on the existing PATH.
      String pathEnv = buildToolsDir + File.pathSeparator + System.getenv("PATH");

      command.setEnvVar("PATH", pathEnv);
      command.setEnvVar("INSTRUMENTOR", instrumentor.toString());
      command.setEnvVar("REDEX_CONFIG", redexConfig.toString());
      command.setEnvVar("TMPDIR", tmpDir.toPath().toString());

      // LogLevel.DEBUG is the lowest level, so this is true only at DEBUG.
      if (logLevel.compareTo(LogLevel.DEBUG) <= 0) {
        command.setEnvVar("DEBUG", "1");
      }

      boolean preservePrimaryDex = shouldPreservePrimaryDex(variant);
      // Passed as "true" or "false".
      command.setEnvVar("PRESERVE_PRIMARY_DEX", String.valueOf(preservePrimaryDex));

      command.setEnvVar("ANDROID_JAR", androidJar.toString());

      return command;
    }
  }

  /**
   * For example, minSdk 19 gives true and minSdk 21 gives false. An unset minSdk is 1, so true.
   */
  private static boolean shouldPreservePrimaryDex(ApplicationVariant variant) {
    ApiVersion minSdk = variant
        .getMergedFlavor()
        .getMinSdkVersion();
    return minSdk == null || minSdk.getApiLevel() < 21;
  }
}
