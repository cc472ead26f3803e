package com.briravik.android.example;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder;
import com.android.build.gradle.internal.tasks.PackageBundleTask;
import com.android.builder.model.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.util.GFileUtils;

/**
 * Does Gradle's part for an Android project, in Gradle's in-process host: evaluates the project's
 * build.gradle, then runs the named tasks' actions in the order given.
 *
 * <p>Usage: Main PROJECT_DIR [--apk FILE] [--aab FILE] [--classes DIR] [--jar FILE]... TASK...
 *
 * <p>AGP's own packaging and transform tasks can't run outside a full build, so the host stands in
 * for them: for package&lt;Variant&gt; it copies the --apk file to the variant's output, for
 * package&lt;Variant&gt;Bundle the --aab file to the bundle's output, and then runs only the actions
 * added after AGP's own; for transformClassesWith&lt;Name&gt;For&lt;Variant&gt; it hands the
 * registered transform the --classes directory and --jar files.
 */
public class Main {
  public static void main(String[] args) {
    int status = 0;
    try {
      run(args);
    } catch (Throwable t) {
      t.printStackTrace();
      status = 1;
    }
    // ProjectBuilder leaves non-daemon threads behind.
    System.exit(status);
  }

  /** Returns the evaluated project after its tasks have run. */
  static Project run(String... args) throws Exception {
    File projectDir = new File(args[0]).getAbsoluteFile();
    File apk = null;
    File aab = null;
    File classes = null;
    List<File> jars = new ArrayList<>();
    List<String> taskNames = new ArrayList<>();
    for (int i = 1; i < args.length; i++) {
      switch (args[i]) {
        case "--apk": apk = new File(args[++i]); break;
        case "--aab": aab = new File(args[++i]); break;
        case "--classes": classes = new File(args[++i]); break;
        case "--jar": jars.add(new File(args[++i])); break;
        default: taskNames.add(args[i]);
      }
    }

    // The app is a subproject; the root declares the Android Gradle plugin on its classpath, as a
    // root build script does.
    Project root = ProjectBuilder.builder()
        .withProjectDir(Files.createTempDirectory("root").toFile()).build();
    root.getBuildscript().getDependencies()
        .add("classpath", "com.android.tools.build:gradle:" + Version.ANDROID_GRADLE_PLUGIN_VERSION);
    Project project = ProjectBuilder.builder()
        .withName(projectDir.getName()).withProjectDir(projectDir).withParent(root)
        .withGradleUserHomeDir(new File(projectDir, ".gradle")).build();
    project.apply(Collections.singletonMap("from", new File(projectDir, "build.gradle")));
    ((ProjectInternal) project).evaluate();
    AppExtension android = project.getExtensions().getByType(AppExtension.class);

    for (String name : taskNames) {
      System.out.println("> Task :" + name);
      if (name.startsWith("transformClassesWith")) {
        runTransform(project, android, name, classes, jars);
        continue;
      }
      Task task = project.getTasks().getByName(name);
      List<Action<? super Task>> actions = new ArrayList<>(task.getActions());
      if (task instanceof PackageBundleTask) {
        PackageBundleTask bundle = (PackageBundleTask) task;
        copy(aab, new File(bundle.getBundleLocation(), bundle.getFileName()));
        actions.remove(0); // AGP's own action comes first.
      } else if (name.startsWith("package")) {
        copy(apk, variantOf(android, name.substring("package".length())).getOutputs().iterator().next().getOutputFile());
        actions.remove(0);
      }
      for (Action<? super Task> action : actions) {
        action.execute(task);
      }
    }
    return project;
  }

  private static ApplicationVariant variantOf(AppExtension android, String capitalizedName) {
    for (ApplicationVariant variant : android.getApplicationVariants()) {
      if (variant.getName().equalsIgnoreCase(capitalizedName)) {
        return variant;
      }
    }
    throw new IllegalArgumentException("No variant " + capitalizedName);
  }

  private static void copy(File from, File to) throws Exception {
    if (from == null) {
      throw new IllegalArgumentException("Packaging " + to.getName() + " needs --apk or --aab");
    }
    Files.createDirectories(to.getParentFile().toPath());
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static void runTransform(Project project, AppExtension android, String taskName,
                                   File classes, List<File> jars) throws Exception {
    String rest = taskName.substring("transformClassesWith".length());
    String transformName = rest.substring(0, rest.indexOf("For"));
    String variantName = rest.substring(rest.indexOf("For") + "For".length());
    for (Transform transform : android.getTransforms()) {
      if (!transform.getName().equalsIgnoreCase(transformName)) {
        continue;
      }
      File outputDir = new File(project.getBuildDir(),
          "intermediates/transforms/" + transform.getName() + "/" + variantName);
      transform.transform(invocation(outputDir, classes, jars));
      System.out.println("Transform " + transform.getName() + " wrote " + outputDir);
      return;
    }
    throw new IllegalArgumentException("No transform registered for " + taskName);
  }

  /** A non-incremental invocation over a class directory (or null) and jars, output under outputDir. */
  static TransformInvocation invocation(File outputDir, File classes, List<File> jars) {
    List<JarInput> jarInputs = new ArrayList<>();
    for (File jar : jars) {
      jarInputs.add(new Input(jar));
    }
    List<DirectoryInput> dirInputs = new ArrayList<>();
    if (classes != null) {
      dirInputs.add(new Input(classes));
    }
    TransformInput input = new TransformInput() {
      public Collection<JarInput> getJarInputs() { return jarInputs; }
      public Collection<DirectoryInput> getDirectoryInputs() { return dirInputs; }
    };
    TransformOutputProvider output = new TransformOutputProvider() {
      public void deleteAll() { GFileUtils.deleteDirectory(outputDir); }
      public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                     Set<? super QualifiedContent.Scope> scopes, Format format) {
        return new File(outputDir, name);
      }
    };
    return new TransformInvocationBuilder(null)
        .addInputs(Collections.singletonList(input))
        .addOutputProvider(output)
        .setIncrementalMode(false)
        .build();
  }

  /** A class directory or jar handed to a transform, named after its file. */
  private static class Input implements DirectoryInput, JarInput {
    private final File file;

    Input(File file) {
      this.file = file.getAbsoluteFile();
    }

    public String getName() { return file.getName(); }
    public File getFile() { return file; }
    public Set<ContentType> getContentTypes() { return Collections.singleton(DefaultContentType.CLASSES); }
    public Set<? super Scope> getScopes() { return Collections.singleton(Scope.PROJECT); }
    public Map<File, Status> getChangedFiles() { return Collections.emptyMap(); }
    public Status getStatus() { return Status.NOTCHANGED; }
  }
}
