/*
 * Configures an Android application build so that packaged APKs and, where a bundle packaging task
 * exists, app bundles are instrumented after packaging. apply registers the "heap" extension and
 * defers the real setup to postAGPApply, which runs after project evaluation. postAGPApply derives
 * the SDK paths, adds print tasks for bundled license files, and handles each application variant
 * in turn. For each variant it adds a preflight task that the package tasks depend on, writes
 * resource values, and attaches a doLast action. That action reads the preflight task's didWork
 * flag, writes an instrumentation spec file and runs a command built by the factory registered for
 * the running task. Fields set during configuration (androidJar, buildToolsDir, configMerger,
 * gradlePluginLogLevel) are read later by those task actions at execution time.
 */
package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.AndroidSourceSet;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ApiVersion;
import com.briravik.android.build.InstrumentationSpecProtos;
import com.briravik.android.instrumentation.Specs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.util.VersionNumber;

/**
 * One instance is bound to one project. apply stores it, and the fields below are filled in during
 * postAGPApply before any task action reads them.
 */
public class HeapPlugin implements Plugin<Project> {
  /**
   * Resource name under which the environment id is written, only for variants whose merged config
   * has autoInit on and a non-null envId.
   */
  private static final String AUTO_INIT_ENV_ID_RES_NAME =
          "com.briravik.android.autoInitEnvId";

  private Project project;
  /**
   * Stays null until postAGPApply runs. HeapTransform reads it through a supplier, so it sees the
   * value current when the transform runs rather than the null present at registration.
   */
  private Path androidJar = null;
  private Path buildToolsDir = null;
  /**
   * Null means no plugin-specific level was configured, so getLogLevel falls back to Gradle's own
   * levels.
   */
  private LogLevel gradlePluginLogLevel = null;
  private ConfigMerger configMerger = null;
  /**
   * Keyed by package task. The shared instrumentation action looks up the task it is running in,
   * so the APK task gets the APK factory and the bundle task gets the bundle factory.
   */
  private Map<Task, InstrumentationCommand.Factory> commandFactories = new HashMap<>();
  /**
   * maybeRegisterTransforms is called from both apply and postAGPApply, and this flag keeps the
   * transform from being registered a second time.
   */
  private boolean registeredTransforms = false;
  private final Logger logger;

  public HeapPlugin() {
    logger = Logging.getLogger(getClass());
  }

  /**
   * Turns each non-directory jar entry whose name starts with "licenses" into a print task. An
   * IOException or URISyntaxException is logged as a warning, and then no license tasks are
   * created.
   */
  private void createThirdPartyLicenseTasks(Project project) {
    // Fetch the JAR file this Class was loaded from - Note: This is tightly couple to publish/build setup.
    try {
      URI jar = HeapPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI();
      // Dropping the "file:" scheme from the URI string leaves a filesystem path, which works only
      // when the plugin is loaded from a local jar file.
      try (JarFile jarFile = new JarFile(jar.toString().substring("file:".length()))) {
        Enumeration<JarEntry> entries = jarFile.entries();

        while (entries.hasMoreElements()) {
          JarEntry entry = entries.nextElement();
          if (!entry.getName().startsWith("licenses") || entry.isDirectory()) {
            continue;
          }

          // Only the last path component is kept, so the task name and description use the bare
          // file name.
          String fileName = new File(entry.getName()).getName(); // This is the flat version of the licenses
          // Create gradle task names out of this: each dot-separated part is capitalized
          // and the rest of it lowercased, between "heap" and "Info".
          String[] parts = fileName.split("\\.");

          // Each dot-separated part is title-cased. For example, "apache.LICENSE.txt" becomes
          // "heap" + "Apache" + "License" + "Txt" + "Info" = "heapApacheLicenseTxtInfo". An empty
          // part, such as one between two dots, adds nothing.
          StringBuilder builder = new StringBuilder();
          builder.append("heap");
          for (String part : parts) {
            for (int i = 0; i < part.toCharArray().length; i++) {
              char c = part.toCharArray()[i];
              if (i==0) {
                builder.append(Character.toUpperCase(c));
              } else {
                builder.append(Character.toLowerCase(c));
              }
            }
          }
          builder.append("Info");

          // A JarEntry prints as its name. The leading separator makes getResourceAsStream look
          // the resource up from the classpath root instead of this class's package.
          addPrintResourceTask(project, builder.toString(), "Print " + fileName + ".",
                               File.separator + entry);
        }
      }
    } catch (IOException | URISyntaxException e) {
      logger.warn("Exception creating Heap license tasks: " + e.getMessage());
    }
  }

  private void createNoticeTask(Project project) {
    addPrintResourceTask(project, "heapNotice", "Print NOTICE for Heap licenses.",
                         File.separator + "NOTICE");
  }

  private void createLicenseTask(Project project) {
    addPrintResourceTask(project, "heapLicense", "Print LICENSE for Heap Android.",
                         File.separator + "LICENSE");
  }

  /**
   * Creates the task in the "heap" group. The resource is only opened when the task executes, not
   * while the build is being configured.
   */
  private void addPrintResourceTask(Project project, String taskName, String taskDescription,
                                    final String resourcePath) {
    DefaultTask thirdPartyInfoTask = project.getTasks().create(taskName, DefaultTask.class);
    thirdPartyInfoTask.setGroup("heap");
    thirdPartyInfoTask.setDescription(taskDescription);

    /**
     * Print file loaded from a resource
     */
    thirdPartyInfoTask.doFirst(task -> {
      InputStream resourceAsStream = HeapPlugin.class.getResourceAsStream(resourcePath);

      try {
        //noinspection ConstantConditions
        try (final BufferedReader br = new BufferedReader(
                new InputStreamReader(resourceAsStream));) {
          String line;

          // Copies the resource to standard output one line at a time. A read failure is logged as
          // a warning and does not fail the task.
          while ((line = br.readLine()) != null) {
            System.out.println(line);
          }
        }
      } catch (IOException e) {
        logger.warn("Exception printing " + resourcePath + ": " + e.getMessage());
      }
    });
  }

  /**
   * The assemble task name minus its first 8 characters ("assemble") gives the variant suffix. For
   * example, "assembleDebug" yields "generateDebugInstantRunAppInfo".
   */
  private String getVariantInstantRunTask(ApplicationVariant variant) {
      return "generate" + Shims.getAssemble(variant).getName().substring(8) + "InstantRunAppInfo";
  }

  private String getVariantHeapRequirementsTaskName(ApplicationVariant variant) {
    return "checkHeapRequirementsFor" + Shims.getAssemble(variant)
                                             .getName()
                                             .substring(8); // remove the leading "assemble"
  }

  /**
   * Rejects assemble names lacking the "assemble" prefix with IllegalStateException, so
   * substring(8) always removes exactly that prefix. For example, "assembleFreeRelease" becomes
   * "packageFreeRelease".
   */
  private String getPackageTask(ApplicationVariant variant) {
    if (Shims.getAssemble(variant).getName().startsWith("assemble") == false) {
      throw new IllegalStateException("Unexpected name for assemble task for " +
                                      variant.getName() + " variant: " +
                                      Shims.getAssemble(variant).getName());
    }

    return "package" + Shims.getAssemble(variant).getName().substring(8);
  }

  /**
   * Same derivation with a "Bundle" suffix, for example "packageFreeReleaseBundle". The caller
   * accepts a missing task, so the name may match nothing.
   */
  private String getPackageBundleTask(ApplicationVariant variant) {
    if (Shims.getAssemble(variant).getName().startsWith("assemble") == false) {
      throw new IllegalStateException("Unexpected name for assemble task for " +
              variant.getName() + " variant: " +
              Shims.getAssemble(variant).getName());
    }

    return "package" + Shims.getAssemble(variant).getName().substring(8) + "Bundle";
  }

  /**
   * Looks up com.android.tools.build:gradle on the root project's buildscript classpath. It
   * returns UNKNOWN when the classpath configuration is missing or the dependency is absent;
   * getDependencyVersion signals the latter with ArrayIndexOutOfBoundsException.
   */
  private VersionNumber getAndroidGradlePluginVersion() {
    ConfigurationContainer configurations = project.getRootProject().getBuildscript().getConfigurations();

    if (configurations == null) {
      return VersionNumber.UNKNOWN;
    }

    try {
      return VersionNumber.parse(
          getDependencyVersion(configurations.getByName("classpath").getDependencies(),
                               "com.android.tools.build",
                               "gradle"));
    } catch (UnknownDomainObjectException e) {
      logger.warn("Unknown classpath configuration.");
      return VersionNumber.UNKNOWN;
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.warn("Failed to find com.android.tools.build:gradle dependency.");
      return VersionNumber.UNKNOWN;
    }
  }

  private boolean shouldAbortForAndroidGradle3_2() {
    VersionNumber androidGradlePluginVersion = getAndroidGradlePluginVersion();

    if (androidGradlePluginVersion == VersionNumber.UNKNOWN) {
      return false;
    }

    return androidGradlePluginVersion.compareTo(new VersionNumber(3, 2, 0, null)) >= 0;
  }

  /**
   * An unknown version turns the check on rather than off. For example, 3.1.4 compares >= 3 and
   * gives true, while 2.3.3 gives false.
   */
  private boolean shouldPerformMinSdkVersionCheck() {
    VersionNumber androidGradlePluginVersion = getAndroidGradlePluginVersion();

    if (androidGradlePluginVersion == VersionNumber.UNKNOWN) {
      return true;
    }

    return androidGradlePluginVersion.compareTo(VersionNumber.version(3)) >= 0;
  }

  /**
   * The doFirst action runs its checks in a fixed order, and any failure logs a warning, sets
   * didWork to false and returns. didWork becomes true only after every check passes. The task
   * itself never fails the build; the instrumentation action reads the flag instead.
   */
  private DefaultTask createPreflightTask(Project project, ApplicationVariant variant,
                                          AppExtension extension) {
    DefaultTask task = project.getTasks()
                              .create(getVariantHeapRequirementsTaskName(variant), DefaultTask.class);
    task.setGroup("heap");
    task.setDescription("Run preflight checks for Heap plugin.");

    /**
     * Check that the platform and min sdk version are supported
     */
    task.doFirst(doNotUse -> {
      logger.lifecycle("Running preflight checks for Heap...");

      HeapPluginExtension pluginExt =
              project.getExtensions().findByType(HeapPluginExtension.class);

      // When this extension option is set, the operating system check is bypassed.
      boolean overrideOsCheck = pluginExt.getOverrideOsCheck();

      // Check that Heap is enabled
      Config mergedConfig = configMerger.getMergedConfig(variant);

      if (!mergedConfig.enabled()) {
        logger.warn("Heap plugin is applied, but Heap is not enabled for " +
                             variant.getName() + " build variant.");

        // A disabled variant is reported here as well as after packaging, and the false flag makes
        // the instrumentation action skip this variant.
        task.setDidWork(false);
        return;
      }

      logger.debug("Heap preflight check: Heap plugin is enabled? YES.");

      // Check that we're running on *nix system
      if (!OsCheck.isMac() && !OsCheck.isLinux() && overrideOsCheck == false) {
        logger.warn("Heap Gradle plugin currently runs only on macOS and Linux. " +
                             "Your app has not been instrumented with Heap.");
        task.setDidWork(false);
        return;
      }

      logger.debug("Heap preflight check: OS is macOS/Linux? YES.");

      /**
       * The minSdkVersion check is only done for AGP 3.0.0 and later, or an unknown AGP version
       */
      if (shouldPerformMinSdkVersionCheck() == false) {
        logger.debug("Skipping preflight check for minSdkVersion.");
      } else {
          // Check min sdk version
          // An unset minSdkVersion is 1.
          ApiVersion minSdk = variant.getMergedFlavor().getMinSdkVersion();
          // A null minSdkVersion is treated as API 1, so it passes. For example, 21 passes and 24
          // makes the variant skip instrumentation.
          int minSdkVersion = minSdk == null ? 1 : minSdk.getApiLevel();
          logger.debug("minSdkVersion = " + minSdkVersion);

          if (minSdkVersion > 23) {
            logger.warn("Heap Gradle plugin only supports variants with a minimum SDK version <= 23. " +
                                 variant.getName() +
                                 " has a minimum SDK version of " +
                                 minSdkVersion + ". " +
                                 "Your app has not been instrumented with Heap.");
            task.setDidWork(false);
            return;
          }
          logger.debug("Heap preflight check: minSdkVersion <= 23? YES.");
      }

      // Check if Instant Run is enabled
      Task instantRunAppObjectsTask = project.getTasks().findByPath(getVariantInstantRunTask(variant));

      if (instantRunAppObjectsTask != null) {
        logger.warn("Instant Run detected. Your app has not been instrumented with Heap. " +
                    "If you want to test your app with Heap enabled, please disable Instant Run.");

        task.setDidWork(false);
        return;
      }

      logger.debug("Heap preflight check: Instant Run is disabled? YES.");

      // Reached only after all checks pass, and this is the only place the flag is set to true.
      task.setDidWork(true);
    });

    return task;
  }

  private Map<String, Object> getHeapExtraProperty(ExtensionAware app) {
    ExtraPropertiesExtension extraProps = app.getExtensions().getExtraProperties();

    Object prop = null;
    if (extraProps.has("heap")) {
      prop = extraProps.get("heap");
    }

    if (prop != null) {
      try {
        return (Map<String, Object>)prop;
      } catch (ClassCastException e) {
        throw new HeapGradleException("Extra property \"heap\" must be a map.", e);
      }
    }

    return null;
  }

  private String getHeapClientVersion(ApplicationVariant variant) {
    try {
      return getDependencyVersion(variant.getCompileConfiguration().getAllDependencies(),
                                  "com.briravik.android",
                                  "heap-android-client");
    } catch (UnknownDomainObjectException e) {
      logger.warn("Unknown compile configuration.");
      return null;
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.warn("Failed to find com.briravik.android:heap-android-client dependency.");
      return null;
    }
  }

  /**
   * Matches on exact group and name and returns the first match's version, which can be null for a
   * dependency declared without one. No match gives an empty array, and indexing it throws
   * ArrayIndexOutOfBoundsException, which both callers catch and turn into an "unknown" result.
   */
  private String getDependencyVersion(DependencySet dependencySet, String group,
                                      String name) throws ArrayIndexOutOfBoundsException {
    return dependencySet.matching((Dependency dependency) -> {
      return group.equals(dependency.getGroup()) && name.equals(dependency.getName());
    }).toArray(new Dependency[0])[0].getVersion();
  }

  // Runs once the project has been evaluated and the Android application plugin applied.
  private void postAGPApply(Project unused) {
    // By this point the application plugin must be present; otherwise configuration stops with
    // HeapGradleException.
    if (!project.getPlugins().hasPlugin(AppPlugin.class)) {
      throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
    }

    // Read the `heap` extension from the application build.gradle file
    HeapPluginExtension pluginExt =
        project
            .getExtensions()
            .findByType(HeapPluginExtension.class);

    // Kept so that getLogLevel, called later from task actions, can prefer the level set in the
    // build script.
    gradlePluginLogLevel = pluginExt.getGradlePluginLogLevel();

    // Register transforms
    maybeRegisterTransforms(project);

    // Find the appropriate extension class.
    AppExtension android = project.getExtensions()
                                  .getByType(AppExtension.class);

    // Merge main config and build config into a
    // final Config object.
    configMerger = ConfigMerger.from(android);

    // Built from the SDK directory and the compile SDK string. For example, "android-28" gives
    // <sdk>/platforms/android-28/android.jar.
    androidJar =
        android.getSdkDirectory()
               .toPath()
               .resolve("platforms")
               .resolve(android.getCompileSdkVersion())
               .resolve("android.jar");

    // Resolves to <sdk>/build-tools/<buildToolsVersion>, which is later passed to each
    // instrumentation command.
    buildToolsDir =
            android.getSdkDirectory().toPath()
                   .resolve("build-tools")
                   .resolve(android.getBuildToolsVersion());

    // Create the third party licences tasks
    createThirdPartyLicenseTasks(project);

    // Add Heap LICENSE and NOTICE task
    createNoticeTask(project);
    createLicenseTask(project);

    for (ApplicationVariant variant : android.getApplicationVariants()) {
      Config mergedConfig = configMerger.getMergedConfig(variant);

      // Create a preflight task.
      DefaultTask preflightTask = createPreflightTask(project, variant, android);

      // A missing APK package task aborts configuration, whereas a missing bundle package task is
      // simply skipped below.
      DefaultTask packageTask = (DefaultTask) project.getTasks()
                                                     .findByPath(this.getPackageTask(variant));
      if (packageTask == null) {
        throw new HeapGradleException("Could not find " + this.getPackageTask(variant) + ".");
      }

      // The dependency makes the preflight task run before packaging, so its didWork flag is
      // settled by the time the doLast instrumentation action reads it.
      packageTask.dependsOn(preflightTask);
      commandFactories.put(packageTask, new ApkInstrumentationCommandFactory());

      DefaultTask packageBundleTask = (DefaultTask) project.getTasks()
              .findByPath(this.getPackageBundleTask(variant));
      if (packageBundleTask != null) {
        packageBundleTask.dependsOn(preflightTask);
        commandFactories.put(packageBundleTask, new AabInstrumentationCommandFactory());
      }

      // add resources
      variant.resValue("bool", "com.briravik.android.pluginApplied", "true");

      String buildConfigPkgName =
          Shims.getGenerateBuildConfig(variant).get().getBuildConfigPackageName();
      variant.resValue("string", "com.briravik.android.buildConfigPkgName", buildConfigPkgName);

      if (mergedConfig.autoInit()) {
        String envId = mergedConfig.envId();

        // With autoInit on but no envId, no environment id resource is written.
        if (envId != null) {
          variant.resValue("string", AUTO_INIT_ENV_ID_RES_NAME, envId);
        }
      }

      // A disabled variant only gets a warning after packaging and then `continue`s, so it gets no
      // instrumentation action, no extPropEnabled resource and no library version resource.
      if (!mergedConfig.enabled()) {
        // Heap disabled: that's propagated as a resource
        packageTask.doLast(task -> {
          logger.warn("Heap is not enabled for " + variant.getName() + ": " +
                                "Heap will not capture all events");
        });
        if (packageBundleTask != null) {
          packageBundleTask.doLast(task -> {
            logger.warn("Heap is not enabled for " + variant.getName() + ": " +
                    "Heap will not capture all events");
          });
        }
        continue;
      } else {
        variant.resValue("bool", "com.briravik.android.extPropEnabled", "true");
      }

      // When the client dependency cannot be found, the version resource is omitted and packaging
      // proceeds.
      String heapClientVersion = getHeapClientVersion(variant);

      if (heapClientVersion != null) {
        variant.resValue("string", "com.briravik.android.libraryVersion", heapClientVersion);
      }

      // One action is attached to both package tasks. Its `task` argument is the task running it
      // and serves as the key into commandFactories.
      Action<? super Task> instrumentationTask = task -> {
        if (preflightTask.getDidWork() == false) {
          logger.warn("Heap preflight checks failed for " + variant.getName() + ". " +
                               "Skipping instrumentation.");
          return;
        }

        logger.lifecycle("To print license information included in the Heap Gradle plugin, " +
                             "please run `gradlew tasks` and refer to the \"Heap tasks\" section.");

        // Files.createDirectory creates only the final "heap" directory, so build/generated must
        // already exist. FileAlreadyExistsException covers the directory appearing between the
        // exists check and the create call.
        Path generatedHeapDir = getGeneratedHeapDir();
        if (!Files.exists(generatedHeapDir)) {
          try {
            Files.createDirectory(generatedHeapDir);
          } catch (FileAlreadyExistsException e) {
            throw new HeapGradleException("generated/" +
                                                  "heap/ already exists", e);
          } catch (IOException e) {
            e.printStackTrace();
            throw new HeapGradleException("Could not create generated/heap/ subdirectory " +
                                                  "in app/build directory.", e);
          }
        }

        InstrumentationSpecProtos.InstrumentationSpecList specList;
        // With experimental transforms on, the registered HeapTransform carries Specs.JVM_SPECS,
        // and this step uses Specs.DEX_SPECS instead of Specs.ALL_SPECS.
        if (isExperimentalTransformsEnabled()) {
          specList = Specs.DEX_SPECS;
        } else {
          specList = Specs.ALL_SPECS;
        }
        InstrumentationSpecsGenerator generator =
            new InstrumentationSpecsGenerator(specList);
        if (mergedConfig.autoInit()) {
          generator.addSpecs(Specs.AUTO_INIT_SPECS);
        }
        Path specsPath = generatedHeapDir.resolve("instrumentation_specs.pbtxt");
        generator.setOutputFile(specsPath);

        // Res directories from every source set are added, not only those belonging to this
        // variant.
        for (AndroidSourceSet s : android.getSourceSets()) {
          for (File dir : s.getRes().getSrcDirs()) {
            generator.addInput(dir);
          }
        }
        generator.generate();

        // A factory is always present here, because the action is attached only to tasks that were
        // put into commandFactories.
        InstrumentationCommand command =
            commandFactories.get(task).createCommand(
                variant, task, generator.getOutputFile(),
                buildToolsDir, getLogLevel(), androidJar);
        command.run();
      };

      // Run the bytecode injection task *after* the apk e.g. package*.
      packageTask.doLast(instrumentationTask);

      if (packageBundleTask != null) {
        packageBundleTask.doLast(instrumentationTask);
      }
    }
  }

  @Override
  public void apply(Project project) {
    this.project = project;
    // The extension is created at apply time so the build script can configure it before
    // postAGPApply reads it.
    project.getExtensions().create("heap", HeapPluginExtension.class);

    // Registers the transform only if the experimental flag is already true and AppExtension
    // already exists at this point.
    maybeRegisterTransforms(project);

    Action<Project> applyAction = HeapPlugin.this::postAGPApply;

    // If the android application plugin is not applied yet, Gradle 4.8 and later
    // get a nested `afterEvaluate`; earlier versions fail.
    VersionNumber gradleVersion = VersionNumber.parse(project.getGradle().getGradleVersion());

    if (getAndroidGradlePluginVersion().compareTo(VersionNumber.version(3)) < 0) {
      logger.warn("WARNING: Heap support for Android Gradle Plugin versions earlier than 3.0.0 is " +
              "deprecated, and will be removed in a future version.\n");
    }

    // If the application plugin comes later, Gradle before 4.8 stops here. Gradle 4.8 and later
    // instead register afterEvaluate from within an afterEvaluate callback, so postAGPApply is
    // queued behind callbacks registered in the meantime.
    if (project.getPlugins().hasPlugin(AppPlugin.class) == false) {
      // Wait for the android plugin to be applied before applying Heap
      if (gradleVersion.compareTo(VersionNumber.parse("4.8")) < 0) {
        throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
      } else {
        logger.debug("Gradle version higher than 4.8, using nested afterEvaluate");
        applyAction = ignored -> project.afterEvaluate(HeapPlugin.this::postAGPApply);
      }
    }

    project.afterEvaluate(applyAction);
  }

  /**
   * Order of precedence: the extension's gradlePluginLogLevel, then the project's logging level,
   * then the level from Gradle's start parameters.
   */
  private LogLevel getLogLevel() {
    if (gradlePluginLogLevel != null) {
      return gradlePluginLogLevel;
    }

    LogLevel gradleLogLevel = project.getLogging().getLevel();

    if (gradleLogLevel != null) {
      return gradleLogLevel;
    }

    return project.getGradle().getStartParameter().getLogLevel();
  }

  private void maybeRegisterTransforms(Project project) {
    if (!isExperimentalTransformsEnabled()) {
      return;
    }

    if (registeredTransforms) {
      return;
    }

    AppExtension agpExtension =
            project.getExtensions().findByType(AppExtension.class);

    if (agpExtension != null) {
      agpExtension.registerTransform(new HeapTransform(Specs.JVM_SPECS, () ->  androidJar));
      registeredTransforms = true;
    }
  }

  /**
   * Reads the extra property "heapExperimentalRegisterTransforms", defaulting to false when
   * absent. A non-boolean value is reported as HeapGradleException.
   */
  private boolean isExperimentalTransformsEnabled() {
    try {
      return (boolean)project.getExtensions()
              .getExtraProperties().getProperties()
              .getOrDefault("heapExperimentalRegisterTransforms", false);
    } catch (ClassCastException e) {
      throw new HeapGradleException("heapExperimentalRegisterTransforms must be a boolean", e);
    }
  }

  /**
   * Resolves to <buildDir>/generated/heap, the directory that holds instrumentation_specs.pbtxt.
   */
  private Path getGeneratedHeapDir() {
    return project.getBuildDir().toPath().resolve("generated").resolve("heap");
  }
}
