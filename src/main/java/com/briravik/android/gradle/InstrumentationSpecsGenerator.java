/*
 * Collects the method names in android:onClick attributes of XML files under the input paths and
 * writes one capture spec per name, added to the initial specs, as a protobuf text file. Callers
 * set the output file, add inputs and extra specs, then call generate(). generate walks each input
 * into plain files, keeps the .xml ones, reads each with a StAX reader to get names, turns each
 * name into a copy of the shared template spec, and collects the results into a set. The spec
 * builder and the XML factory are shared state across these steps.
 */
package com.briravik.android.gradle;

import com.google.protobuf.TextFormat;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpec;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpecList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Generates {@link InstrumentationSpec}s that capture clicks on the methods named in
 * <code>android:onClick</code> attributes of XML resources.
 */
public class InstrumentationSpecsGenerator {

    private static final String ONCLICK_ATTR = "onClick";
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    /**
     * Built once per generator. makeSpec copies it for each onClick name, so the template itself
     * is never changed.
     */
    private final InstrumentationSpec specTemplate = buildTemplateSpec();
    /**
     * Holds the constructor's specs plus each addSpecs merge. generate only writes from a clone,
     * so this builder keeps only those.
     */
    private final InstrumentationSpecList.Builder specsBuilder;
    private File outputFile;
    /**
     * Entries may be single files or directories. Directories are walked recursively by
     * addChildren.
     */
    private List<File> inputs = new ArrayList<>();
    private XMLInputFactory xmlInputFactory;

    public InstrumentationSpecsGenerator(InstrumentationSpecList initialSpecs) {
        this.specsBuilder = initialSpecs.toBuilder();
    }

    public InstrumentationSpecsGenerator setOutputFile(File f) {
        this.outputFile = f;
        return this;
    }

    public InstrumentationSpecsGenerator setOutputFile(Path f) {
        return setOutputFile(f.toFile());
    }

    public void addInput(File f) {
        this.inputs.add(f);
    }

    public File getOutputFile() {
        return this.outputFile;
    }

    /**
     * A protobuf merge appends the repeated specs, so merging the same list twice lists its specs
     * twice.
     */
    public void addSpecs(InstrumentationSpecList specs) {
        specsBuilder.mergeFrom(specs);
    }

    /**
     * Depth-first. Every non-directory is added whatever its extension, and generate filters for
     * .xml afterwards.
     */
    private void addChildren(File f, List<File> list) {
        if (!f.isDirectory()) {
            list.add(f);
        } else {
            for (File child : f.listFiles()) {
                addChildren(child, list);
            }
        }
    }

    public void generate() {
        this.xmlInputFactory = XMLInputFactory.newInstance();
        // resources are parsed without resolving external entities
        this.xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        final List<File> inputFiles = new ArrayList<>();
        for (File input : inputs) {
            addChildren(input, inputFiles);
        }
        // The suffix match is case-sensitive, so a file named main.XML is skipped.
        final Stream<File> xmlFiles = inputFiles.stream().filter(f -> f.getName().endsWith(".xml"));
        // The result is a sequential stream, so getOnClickMethods reads one file at a time through
        // the single shared xmlInputFactory.
        final Stream<File> xmlFilesStream = StreamSupport.stream(xmlFiles.spliterator(), false);
        // Specs compare by value, so two layouts that both use android:onClick="submit" yield one
        // entry. A parse failure throws here, before the output file is opened.
        final Set<InstrumentationSpec> specs = xmlFilesStream.flatMap(this::getOnClickMethods)
                .map(this::makeSpec)
                .collect(Collectors.toSet());
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            // The output is protobuf text format: specs from the constructor and from addSpecs,
            // followed by the generated set in no fixed order. A copy of the builder takes the
            // generated set, so a later call doesn't repeat it.
            TextFormat.print(specsBuilder.clone().addAllSpecs(specs).build(), writer);
        } catch (IOException ex) {
            throw new HeapGradleException(
                    "could not write generated instrumentation specs", ex);
        }
    }

    private static InstrumentationSpec buildTemplateSpec() {
        final InstrumentationSpec.Builder b = InstrumentationSpec.newBuilder();
        // The target is a void Activity method taking one View, which is the shape an onClick
        // handler has.
        b.getTargetBuilder().getOverridesBuilder()
                .setClassName("Landroid/app/Activity;")
                .setReturnType("V")
                .addParameterTypes("Landroid/view/View;");

        // capture the 0th and 1st args (yes, this includes `this`)
        b.addCapturesBuilder().setArgIndex(0);
        // For an instance method, argument 0 is the receiver, so the captures are the Activity and
        // the clicked View.
        b.addCapturesBuilder().setArgIndex(1);
        // capture the current method name
        b.addCapturesBuilder().getInstrumentedMethodNameBuilder();

        // The three parameter types line up, in order, with the three captures: Activity (arg 0),
        // View (arg 1) and String (method name).
        b.getCallBuilder()
                .setClassName("Lcom/briravik/android/internal/HeapInternal;")
                .setName("capture_android_view_View_xml_onClick")
                .setReturnType("V")
                .addParameterTypes("Landroid/app/Activity;")
                .addParameterTypes("Landroid/view/View;")
                .addParameterTypes("Ljava/lang/String;");

        return b.build();
    }

    /**
     * For example, "submit" gives the name OnClickAttributeValue_submit, a matching description,
     * and an override target named submit. Everything else comes from the template.
     */
    private InstrumentationSpec makeSpec(String methodName) {
        final InstrumentationSpec.Builder b = specTemplate.toBuilder();
        b.setName("OnClickAttributeValue_" + methodName)
                .setDescription("Capture clicks for android:onClick=\"" + methodName + '"')
                .getTargetBuilder().getOverridesBuilder()
                .setName(methodName);
        return b.build();
    }

    private Stream<String> getOnClickMethods(File f) {
        final Stream.Builder<String> methods = Stream.builder();
        try (final FileInputStream fis = new FileInputStream(f)) {
            XMLStreamReader reader = null;
            try {
                // This reader is closed in the inner finally block, before the try-with-resources
                // closes the file stream.
                reader = xmlInputFactory.createXMLStreamReader(fis);
                while (reader.hasNext()) {
                    // Attributes are only read on start-element events. Every other event is
                    // skipped.
                    if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    // The lookup is by namespace URI, so any prefix bound to the Android namespace
                    // matches, while an unqualified onClick attribute does not.
                    final String method = reader.getAttributeValue(
                            ANDROID_NAMESPACE, ONCLICK_ATTR);
                    if (method != null) {
                        methods.add(method);
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (IOException | XMLStreamException ex) {
            throw new HeapGradleException("could not process resource " + f, ex);
        }
        // Names are gathered eagerly while the file is open, so the returned stream does not
        // depend on the closed file.
        return methods.build();
    }
}
