/*
 * Runs the generator end to end. It writes layout XML files under a temporary res folder, points
 * the generator at that folder, then parses the text-format protobuf it wrote and checks which
 * onClick handlers became specs and what those specs hold.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;

import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpec;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpecList;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentationSpecsGeneratorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one file into res/layout whose root LinearLayout declares the android namespace and
     * wraps the given child elements.
     */
    private void layout(String name, String onClickAttributes) throws Exception {
        File dir = new File(tmp.getRoot(), "res/layout");
        // Called once per file, so the folder may already exist when this runs.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), ("<LinearLayout "
                + "xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + onClickAttributes + "</LinearLayout>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void oneSpecPerDistinctHandlerInTheAndroidNamespace() throws Exception {
        // "plain" has no android prefix, so it is absent from the expected names.
        layout("a.xml", "<Button android:onClick=\"submit\"/><Button onClick=\"plain\"/>");
        // "submit" is also in a.xml, yet the expected list holds it once, which checks that
        // handlers are deduplicated across files.
        layout("b.xml", "<Button android:onClick=\"submit\"/><Button android:onClick=\"cancel\"/>");
        // The upper-case .XML extension is left out of the output, since "upper" is absent from
        // the expected names.
        layout("c.XML", "<Button android:onClick=\"upper\"/>");
        InstrumentationSpecsGenerator generator = new InstrumentationSpecsGenerator(
                InstrumentationSpecList.getDefaultInstance())
                .setOutputFile(new File(tmp.getRoot(), "specs.pbtxt"));
        generator.addInput(new File(tmp.getRoot(), "res"));
        generator.generate();

        InstrumentationSpecList.Builder written = InstrumentationSpecList.newBuilder();
        TextFormat.merge(new String(Files.readAllBytes(generator.getOutputFile().toPath()),
                StandardCharsets.UTF_8), written);
        // Sorting keeps the check independent of the order in which specs are written; each name
        // is OnClickAttributeValue_ followed by the handler.
        assertEquals("[OnClickAttributeValue_cancel, OnClickAttributeValue_submit]",
                written.getSpecsList().stream().map(InstrumentationSpec::getName).sorted()
                        .collect(Collectors.toList()).toString());
        InstrumentationSpec submit = written.getSpecsList().stream()
                .filter(s -> s.getName().endsWith("submit")).findFirst().get();
        // The spec targets an override of a method named after the handler.
        assertEquals("submit", submit.getTarget().getOverrides().getName());
        // arg_index 0 survives text format.
        assertEquals(InstrumentationSpec.Capture.ValueCase.ARG_INDEX,
                submit.getCaptures(0).getValueCase());
        // The third capture records the instrumented method's name instead of an argument.
        assertEquals(InstrumentationSpec.Capture.ValueCase.INSTRUMENTED_METHOD_NAME,
                submit.getCaptures(2).getValueCase());
    }
}
