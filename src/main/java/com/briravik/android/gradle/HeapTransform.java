/*
 * Rewrites the project's class files so that calls to the methods named in the replacement specs
 * are instrumented. `transform` first builds a type hierarchy from android.jar and every directory
 * and jar input. It then turns the specs into one map keyed by receiver type plus method, covering
 * each target class and all its subtypes. Finally it passes every class file through
 * `InstrumentationAdapter` with that map and writes the result into directory-format outputs. The
 * hierarchy must be complete before the map is built, because the subtype expansion reads it.
 */
package com.briravik.android.gradle;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.MoreFiles;
import com.briravik.android.build.InstrumentationSpecProtos;
import com.briravik.android.instrumentation.InstrumentationAdapter;
import com.briravik.android.instrumentation.Type;
import com.briravik.android.instrumentation.TypeHierarchy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.Method;

/**
 * A transform that instruments invocations of the methods given in the instrumentation specs.
 */
public class HeapTransform extends Transform {
  /**
   * Content types we accept as input.
   */
  private static final Set<QualifiedContent.ContentType> CONTENT_TYPE_CLASSES =
      Collections.<QualifiedContent.ContentType>singleton(QualifiedContent.DefaultContentType.CLASSES);

  /**
   * Input files we need
   */
  private static final Set<QualifiedContent.Scope> SCOPE_FULL_PROJECT =
      Collections.unmodifiableSet(
          EnumSet.of(
              QualifiedContent.Scope.PROJECT,
              QualifiedContent.Scope.EXTERNAL_LIBRARIES,
              QualifiedContent.Scope.SUB_PROJECTS));

  /**
   * Suffix that selects class files, both in zip entry names and in directory paths. Anything
   * without it is neither added to the hierarchy nor written to the output.
   */
  private static final String DOT_CLASS = ".class";

  /**
   * Resolved lazily: `get()` is called separately in `getParameterInputs` and in `transform`, not
   * in the constructor.
   */
  private final Supplier<Path> androidJar;
  /**
   * Each replacement's target names its class by type descriptor plus a method name, return type
   * and parameter types.
   */
  private final InstrumentationSpecProtos.InstrumentationSpecList specs;

  public HeapTransform(
      InstrumentationSpecProtos.InstrumentationSpecList specs, Supplier<Path> androidJar) {
    this.androidJar = androidJar;
    this.specs = specs;
  }

  @Override
  public boolean isIncremental() {
    // Every run reprocesses all inputs, so `transform` always reaches the `deleteAll` branch
    // whenever Gradle also reports a non-incremental invocation.
    return false;
  }

  @Override
  public String getName() {
    return "heap";
  }

  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    return CONTENT_TYPE_CLASSES;
  }

  @Override
  public Set<QualifiedContent.Scope> getScopes() {
    // These scopes are consumed rather than referenced, so every class read here must be rewritten
    // to the output or it drops out of later build stages.
    return SCOPE_FULL_PROJECT;
  }

  // The android.jar location is a configuration input, so a change to it re-runs the transform.
  @Override
  public Map<String, Object> getParameterInputs() {
    return ImmutableMap.<String, Object>of("android.jar", androidJar.get().toString());
  }

  @Override
  public void transform(TransformInvocation invocation) {
    TransformOutputProvider output = invocation.getOutputProvider();
    if (!invocation.isIncremental()) {
      try {
        // Clears outputs from earlier runs so that classes whose inputs have since disappeared are
        // not left behind.
        output.deleteAll();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    // android.jar is included so that framework classes named as targets, and their subclasses in
    // the app, can be found; the hierarchy pass only reads, so inputs are scanned twice.
    TypeHierarchy hierarchy = buildTypeHierarchy(androidJar.get(), invocation.getInputs());
    instrument(hierarchy, specs, invocation.getInputs(), output);
  }

  private static TypeHierarchy buildTypeHierarchy(
      Path androidJar, Collection<TransformInput> inputs) {
    TypeHierarchy.Builder hierarchyBuilder = TypeHierarchy.builder();
    addJarToHierarchy(androidJar, hierarchyBuilder);
    for (TransformInput input : inputs) {
      for (DirectoryInput dir : input.getDirectoryInputs()) {
        addDirectoryToHierarchy(dir, hierarchyBuilder);
      }

      for (JarInput jar : input.getJarInputs()) {
        addJarToHierarchy(jar.getFile(), hierarchyBuilder);
      }
    }
    return hierarchyBuilder.build();
  }

  private static void instrument(
      TypeHierarchy hierarchy,
      InstrumentationSpecProtos.InstrumentationSpecList specs,
      Collection<TransformInput> inputs,
      TransformOutputProvider output) {
    // Built once and shared by every directory and jar rewrite.
    Map<String, InstrumentationSpecProtos.InvocationReplacementSpec> methodReplacementMap =
        buildMethodReplacementMap(hierarchy, specs);
    for (TransformInput input : inputs) {
      for (DirectoryInput dir : input.getDirectoryInputs()) {
        instrumentDirectory(dir, methodReplacementMap, output);
      }

      for (JarInput jar : input.getJarInputs()) {
        instrumentJar(jar, methodReplacementMap, output);
      }
    }
  }

  private static void addJarToHierarchy(File jarFile, TypeHierarchy.Builder hierarchyBuilder) {
    addJarToHierarchy(jarFile.toPath(), hierarchyBuilder);
  }

  /**
   * Streams the jar, so each class entry's bytes are read straight from the zip stream positioned
   * at that entry.
   */
  private static void addJarToHierarchy(Path jarPath, TypeHierarchy.Builder hierarchyBuilder) {
    try (InputStream fis = Files.newInputStream(jarPath);
        ZipInputStream zis = new ZipInputStream(fis)) {
      for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
        // Any entry name containing "../" aborts the build, the same rule `instrumentJar` applies
        // before writing.
        if (entry.getName().contains("../")) {
          throw new HeapGradleException(
              "JAR attempts to write an entry outside the target directory (posible 'zip slip' exploit): "
                  + jarPath);
        }
        if (!entry.isDirectory() && entry.getName().endsWith(DOT_CLASS)) {
          // `ClassReader` consumes the stream only up to the end of the current entry; the stream
          // itself stays open for the next `getNextEntry`.
          addClassInputStreamToHierarchy(zis, hierarchyBuilder);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("error reading " + jarPath, e);
    }
  }

  private static void addDirectoryToHierarchy(
      DirectoryInput dir, TypeHierarchy.Builder hierarchyBuilder) {
    Path inTop = dir.getFile().toPath();
    // The pre-order walk also yields the root and subdirectories, which the check below skips.
    for (Path p : MoreFiles.fileTraverser().depthFirstPreOrder(inTop)) {
      try {
        if (Files.isDirectory(p) || !p.toString().endsWith(DOT_CLASS)) {
          continue;
        }
        try (InputStream is = new BufferedInputStream(Files.newInputStream(p))) {
          addClassInputStreamToHierarchy(is, hierarchyBuilder);
        }
      } catch (IOException e) {
        throw new RuntimeException("error processing class: " + p, e);
      }
    }
  }

  private static void addClassInputStreamToHierarchy(
      InputStream classInput, TypeHierarchy.Builder hierarchyBuilder) {
    try {
      // Only the class header is used: its own name, its superclass and its direct interfaces.
      ClassReader cr = new ClassReader(classInput);
      Iterable<Type> interfaces =
          Stream.of(cr.getInterfaces())
              .map(Type::fromInternalName)
              .collect(Collectors.<Type>toList());
      // Records only direct supertypes; `getSubtypes` later relies on the builder to connect them
      // transitively.
      hierarchyBuilder.addType(
          Type.fromInternalName(cr.getClassName()),
          Type.fromInternalName(cr.getSuperName()),
          interfaces);
    } catch (IOException e) {
      throw new RuntimeException("error processing class", e);
    }
  }

  private static void instrumentJar(
      JarInput jar,
      Map<String, InstrumentationSpecProtos.InvocationReplacementSpec> methodReplacementMap,
      TransformOutputProvider output) {
    // Jar contents are written as loose files under a directory allotted to this jar, e.g. entry
    // com/x/A.class lands at outputBase/com/x/A.class.
    Path outputBase =
        output
            .getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.DIRECTORY)
            .toPath();

    try (InputStream fis = Files.newInputStream(jar.getFile().toPath());
        ZipInputStream zis = new ZipInputStream(fis)) {
      for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
        // Two guards: a literal "../" in the name, or a resolved path that after normalizing falls
        // outside `outputBase`; an absolute entry name such as /tmp/A.class resolves to itself and
        // fails the second test.
        if (entry.getName().contains("../")
            || !outputBase.resolve(entry.getName()).normalize().startsWith(outputBase.normalize())) {
          throw new HeapGradleException(
              "JAR attempts to write an entry outside the target directory (posible 'zip slip' exploit): "
                  + jar.getFile());
        }
        // The path checks run before this filter, so even non-class entries can fail the build.
        if (entry.isDirectory() || !entry.getName().endsWith(DOT_CLASS)) {
          continue;
        }
        instrumentClassInputStream(
            zis, methodReplacementMap, outputBase.resolve(entry.getName()));
      }
    } catch (Exception e) {
      // Every failure here, including the `HeapGradleException` above, reaches the caller wrapped
      // in a `RuntimeException`.
      throw new RuntimeException(e);
    }
  }

  private static void instrumentDirectory(
      DirectoryInput dir,
      Map<String, InstrumentationSpecProtos.InvocationReplacementSpec> methodReplacementMap,
      TransformOutputProvider output) {
    Path inTop = dir.getFile().toPath();
    Path outputBase =
        output
            .getContentLocation(dir.getName(), dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY)
            .toPath();

    for (Path p : MoreFiles.fileTraverser().depthFirstPreOrder(inTop)) {
      try {
        if (Files.isDirectory(p) || !p.toString().endsWith(DOT_CLASS)) {
          continue;
        }
        try (InputStream is = new BufferedInputStream(Files.newInputStream(p))) {
          // The output mirrors the input layout: inTop/com/x/A.class is relativized to
          // com/x/A.class and written at outputBase/com/x/A.class.
          instrumentClassInputStream(
              is,
              methodReplacementMap,
              outputBase.resolve(inTop.relativize(p)));
        }
      } catch (IOException e) {
        throw new RuntimeException("error writing class hierarchy", e);
      }
    }
  }

  private static void instrumentClassInputStream(
      InputStream classInput,
      Map<String, InstrumentationSpecProtos.InvocationReplacementSpec> methodReplacementMap,
      Path outputPath) {
    try {
      // Package subdirectories must exist before the write, for both jar and directory inputs.
      Files.createDirectories(outputPath.getParent());
      ClassReader cr = new ClassReader(classInput);
      // Passing the reader lets ASM copy unchanged methods directly. `COMPUTE_MAXS` recomputes max
      // stack and locals, but stack map frames are left as the visitor chain produces them.
      ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
      ClassVisitor cv = new InstrumentationAdapter(cw, methodReplacementMap);
      // Flag 0 parses everything, including debug information and existing frames.
      cr.accept(cv, 0);
      Files.write(outputPath, cw.toByteArray());
    } catch (IOException e) {
      throw new RuntimeException("error writing class hierarchy", e);
    }
  }

  private static Map<
          String, InstrumentationSpecProtos.InvocationReplacementSpec>
      buildMethodReplacementMap(
          TypeHierarchy hierarchy, InstrumentationSpecProtos.InstrumentationSpecList specs) {
    Map<String, InstrumentationSpecProtos.InvocationReplacementSpec> methodReplacementMap =
        new HashMap<>();
    for (InstrumentationSpecProtos.InvocationReplacementSpec spec : specs.getReplacementsList()) {
      InstrumentationSpecProtos.MethodRef targetMethodRef = spec.getTarget();
      Method targetMethod = methodFromMethodRef(spec.getTarget());
      // The class name is parsed as a descriptor such as Landroid/app/Activity;, not as an
      // internal name.
      Type targetClass = Type.fromDescriptor(targetMethodRef.getClassName());
      // A spec whose target class is absent from the hierarchy is skipped without error and yields
      // no keys.
      if (!hierarchy.contains(targetClass)) {
        continue;
      }
      insertMethodIntoMap(targetClass, targetMethod, spec, methodReplacementMap);
      // Also keys each subtype, so a call made through a subclass receiver, e.g.
      // MyActivity.onCreate, matches a spec written for Activity.onCreate.
      for (Type type : hierarchy.getSubtypes(targetClass)) {
        insertMethodIntoMap(type, targetMethod, spec, methodReplacementMap);
      }
    }
    return Collections.unmodifiableMap(methodReplacementMap);
  }

  private static void insertMethodIntoMap(
      Type type,
      Method targetMethod,
      InstrumentationSpecProtos.InvocationReplacementSpec spec,
      Map<String, InstrumentationSpecProtos.InvocationReplacementSpec> methodReplacementMap) {
    // The key is the type descriptor, a dot, the method name and the method descriptor, e.g.
    // Landroid/app/Activity;.onCreate(Landroid/os/Bundle;)V.
    String methodRef = type.getDescriptor() + '.' + targetMethod.getName() + targetMethod.getDescriptor();
    InstrumentationSpecProtos.InvocationReplacementSpec previous =
        methodReplacementMap.putIfAbsent(methodRef, spec);
    // Two specs reaching the same key fail the build. For example, specs for the same method on a
    // class and on its superclass collide on every subclass of the lower one.
    if (previous != null) {
      throw new HeapGradleException(
          String.format(
              "more than one applicable replacement for %s: %s and %s",
              methodRef, previous.getName(), spec.getName()));
    }
  }

  private static Method methodFromMethodRef(InstrumentationSpecProtos.MethodRef ref) {
    // Return and parameter types arrive as descriptor strings such as V or I; ASM turns them into
    // the method descriptor used in the keys.
    return new Method(
        ref.getName(),
        org.objectweb.asm.Type.getType(ref.getReturnType()),
        ref.getParameterTypesList()
            .stream()
            .map(org.objectweb.asm.Type::getType)
            .toArray(org.objectweb.asm.Type[]::new));
  }
}
