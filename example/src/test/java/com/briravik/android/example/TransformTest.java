/*
 * Compiles two small classes against android.jar, runs the plugin's transform on them, and lists
 * each output method's calls with ASM to check the rewrite. The rewrite is driven either through
 * the host's transform task, after the package task has written the specs, or by building
 * HeapTransform directly with hand-made replacement specs. Calls to View.setOnClickListener from a
 * class directory or a jar become a static call on the internal class, while other calls and super
 * calls stay as compiled. Ambiguous replacements fail, absent targets are dropped, and jar entries
 * that would land outside the output directory fail the transform.
 */
package com.briravik.android.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpecList;
import com.briravik.android.build.InstrumentationSpecProtos.MethodRef;
import com.briravik.android.gradle.HeapGradleException;
import com.briravik.android.gradle.HeapTransform;
import com.android.build.gradle.AppExtension;
import com.android.build.api.transform.Transform;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The experimental transform, and the rules of its replacement map. */
public class TransformTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * These are JVM type descriptors, written as L name semicolon; HEAP_INTERNAL is an internal name
   * with slashes, so the replacements wrap it in the descriptor form.
   */
  private static final String VIEW = "Landroid/view/View;";
  private static final String LISTENER = "Landroid/view/View$OnClickListener;";
  private static final String HEAP_INTERNAL = "com/briravik/android/internal/HeapInternal";

  /** Compiles com.example sources against the SDK stand-in's android.jar. */
  private File compile(String... sources) throws Exception {
    File src = tmp.newFolder();
    List<String> args = new ArrayList<>(List.of("--release", "8", "-cp", Apps.ANDROID_JAR.getPath(),
        "-d", tmp.newFolder().getPath()));
    for (String source : sources) {
      // The first word after "class " names the file, so "public class MyView extends View" gives
      // MyView.java, as javac requires for a public class.
      String name = source.replaceAll("(?s).*?class (\\w+).*", "$1");
      File file = new File(src, name + ".java");
      Files.write(file.toPath(), ("package com.example;\nimport android.view.View;\n" + source)
          .getBytes(StandardCharsets.UTF_8));
      args.add(file.getPath());
    }
    // A null stream makes javac use the process's own streams, and a zero result means every
    // source compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    return new File(args.get(5));
  }

  private File jar(File classes, String entryName, String className) throws Exception {
    // The jar holds one entry whose name can differ from the class's real path; the zip slip test
    // relies on this. It is always named lib.jar, which becomes its output subdirectory.
    File jar = new File(tmp.newFolder(), "lib.jar");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry(entryName));
      out.write(Files.readAllBytes(new File(classes, "com/example/" + className + ".class").toPath()));
    }
    return jar;
  }

  /** The calls in each method of a class, as "method: OPCODE owner.name". */
  private static List<String> calls(File classFile) throws Exception {
    List<String> calls = new ArrayList<>();
    // Opcodes are recorded as numbers, so INVOKESTATIC shows as 184. Constructor calls are
    // recorded too, which is why the tests use contains rather than comparing whole lists.
    new ClassReader(Files.readAllBytes(classFile.toPath())).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] ex) {
        return new MethodVisitor(Opcodes.ASM9) {
          @Override
          public void visitMethodInsn(int opcode, String owner, String name, String d, boolean itf) {
            calls.add(method + ": " + opcode + " " + owner + "." + name);
          }
        };
      }
    }, 0);
    return calls;
  }

  /**
   * MyView's override calls super, while Caller calls setOnClickListener on both a View and a
   * MyView and also calls one unrelated View method.
   */
  private static final String[] SOURCES = {
      "public class MyView extends View {\n"
          + "  public MyView(android.content.Context c) { super(c); }\n"
          + "  @Override public void setOnClickListener(View.OnClickListener l) { super.setOnClickListener(l); }\n}\n",
      "public class Caller {\n"
          + "  void onView(View v, View.OnClickListener l) { v.setOnClickListener(l); v.setEnabled(true); }\n"
          + "  void onMyView(MyView v, View.OnClickListener l) { v.setOnClickListener(l); }\n}\n"};

  @Test
  public void rewritesCallsToViewSetOnClickListener() throws Exception {
    File app = Apps.copy(tmp.getRoot());
    File transformApp = new File(tmp.getRoot(), "transform-app");
    File classes = compile(SOURCES);
    // Main splits the transform task name into Heap and PaidDebug, matching Heap to the registered
    // transform ignoring case. The package task runs first and writes the specs file read below.
    Project project = Main.run(transformApp.getPath(), "checkHeapRequirementsForPaidDebug",
        "generatePaidDebugResValues", "validateSigningPaidDebug",
        "packagePaidDebug", "--apk", Apps.apk(tmp.newFolder(), true).getPath(),
        "transformClassesWithHeapForPaidDebug", "--classes", classes.getPath(),
        "--jar", jar(classes, "com/example/Caller.class", "Caller").getPath());

    // Exactly one transform named heap must be registered for the project.
    int registered = 0;
    for (Transform transform : project.getExtensions().getByType(AppExtension.class).getTransforms()) {
      registered += transform.getName().equals("heap") ? 1 : 0;
    }
    assertEquals(1, registered);
    String specs = Apps.read(new File(transformApp, "build/generated/heap/instrumentation_specs.pbtxt"));
    assertTrue(specs, specs.contains("ViewOnClickListener_onClick"));
    assertFalse(specs, specs.contains("replacements"));

    // Main builds the output path from the transform's own name, heap, and the variant part of the
    // task name as written, PaidDebug.
    File output = new File(transformApp, "build/intermediates/transforms/heap/PaidDebug");
    String replaced = Opcodes.INVOKESTATIC + " " + HEAP_INTERNAL + ".setOnClickListener";
    // Each input gets an output subdirectory named after its file: the compiled classes folder and
    // lib.jar.
    for (String caller : List.of(classes.getName(), "lib.jar")) {
      List<String> calls = calls(new File(output, caller + "/com/example/Caller.class"));
      assertTrue(calls.toString(), calls.contains("onView: " + replaced));
      // Only setOnClickListener is replaced; setEnabled on the same View is still a virtual call.
      assertTrue(calls.toString(), calls.contains("onView: " + Opcodes.INVOKEVIRTUAL + " android/view/View.setEnabled"));
      assertTrue(calls.toString(), calls.contains("onMyView: " + replaced));
    }
    // The super call inside MyView's override must stay an INVOKESPECIAL on View and not be
    // rewritten.
    assertTrue(calls(new File(output, classes.getName() + "/com/example/MyView.class")).contains(
        "setOnClickListener: " + Opcodes.INVOKESPECIAL + " android/view/View.setOnClickListener"));
  }

  private static MethodRef method(String className, String name, String... parameterTypes) {
    return MethodRef.newBuilder().setClassName(className).setName(name).setReturnType("V")
        .addAllParameterTypes(List.of(parameterTypes)).build();
  }

  /**
   * Each target class gets one replacement named "replace " plus the target, all mapping to the
   * same static method, which takes the view and the listener.
   */
  private static InstrumentationSpecList replacements(String... targetClasses) {
    InstrumentationSpecList.Builder specs = InstrumentationSpecList.newBuilder();
    for (String target : targetClasses) {
      specs.addReplacementsBuilder().setName("replace " + target)
          .setTarget(method(target, "setOnClickListener", LISTENER))
          .setReplacement(method("L" + HEAP_INTERNAL + ";", "setOnClickListener", VIEW, LISTENER));
    }
    return specs.build();
  }

  private void transform(InstrumentationSpecList specs, File classes, List<File> jars) {
    // Output goes to out under the test root, and android.jar is supplied to the transform by a
    // lambda.
    new HeapTransform(specs, () -> Apps.ANDROID_JAR.toPath())
        .transform(Main.invocation(tmp.getRoot().toPath().resolve("out").toFile(), classes, jars));
  }

  @Test
  public void replacementMapRules() throws Exception {
    File classes = compile(SOURCES);
    try {
      // A call through MyView matches both the View target and the MyView target, so the transform
      // fails and the message names both replacements.
      transform(replacements(VIEW, "Lcom/example/MyView;"), classes, Collections.emptyList());
      fail("two replacements for one call");
    } catch (HeapGradleException e) {
      assertEquals("more than one applicable replacement for Lcom/example/MyView;.setOnClickListener("
          + LISTENER + ")V: replace " + VIEW + " and replace Lcom/example/MyView;", e.getMessage());
    }

    // A target class in no input is dropped; the classes are written unchanged.
    transform(replacements("Lcom/absent/Widget;"), classes, Collections.emptyList());
    // This compares the call lists of the compiled input and the written output, so the absent
    // target changes no call.
    assertEquals(calls(new File(classes, "com/example/Caller.class")),
        calls(new File(tmp.getRoot(), "out/" + classes.getName() + "/com/example/Caller.class")));
  }

  @Test
  public void jarEntryOutsideTheTargetFailsTheTransform() throws Exception {
    File classes = compile(SOURCES);
    File outside = new File(tmp.getRoot(), "outside/Caller.class");
    // Both a relative entry that climbs out of the output directory and an absolute path are
    // tried.
    for (String entryName : List.of("../Caller.class", outside.getAbsolutePath())) {
      try {
        transform(replacements(VIEW), null, List.of(jar(classes, entryName, "Caller")));
        fail("read a jar entry named " + entryName);
      } catch (RuntimeException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("'zip slip'"));
      }
    }
    // The absolute entry must not have been written before the failure.
    assertFalse(outside.exists());
  }
}
