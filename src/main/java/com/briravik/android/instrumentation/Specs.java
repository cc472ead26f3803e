/*
 * Loads the instrumentation spec lists bundled as protobuf text resources beside this class when
 * the class initializes, and also builds a list that combines the DEX and JVM specs. ALL_SPECS
 * reads the two fields declared before it, so it has to stay after them in declaration order. A
 * read failure throws during static initialization.
 */
package com.briravik.android.instrumentation;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpecList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class Specs {
    public static final InstrumentationSpecList DEX_SPECS = getResourceAsMessage(
            InstrumentationSpecList.class, "dex_instrumentation_specs.pbtxt");
    public static final InstrumentationSpecList JVM_SPECS = getResourceAsMessage(
            InstrumentationSpecList.class, "jvm_instrumentation_specs.pbtxt");
    public static final InstrumentationSpecList ALL_SPECS =
            InstrumentationSpecList.newBuilder()
                    .mergeFrom(DEX_SPECS)
                    .mergeFrom(JVM_SPECS)
                    .build();
    public static final InstrumentationSpecList AUTO_INIT_SPECS = getResourceAsMessage(
            InstrumentationSpecList.class, "auto_init.pbtxt");

    /**
     * Works for any generated message class by calling its static newBuilder reflectively and then
     * parsing the text format into that builder.
     */
    private static <T extends Message> T getResourceAsMessage(
            Class<T> klass,
            String path
    ) {
        final Message.Builder builder;
        try {
            // The null receiver works because newBuilder is static.
            builder = (Message.Builder) klass.getMethod("newBuilder").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to get builder for + " + klass.getSimpleName(), e);
        }

        // A relative path resolves against this class's package on the classpath.
        try (Reader pbtxtReader =
                new BufferedReader(new InputStreamReader(Specs.class.getResourceAsStream(path)))) {
            TextFormat.merge(pbtxtReader, builder);
        } catch (IOException e) {
            throw new RuntimeException("Could not read embedded proto message: " + path, e);
        }
        // The cast checks that the built message is of the requested class.
        return klass.cast(builder.build());
    }
}
