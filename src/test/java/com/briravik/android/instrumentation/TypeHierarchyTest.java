/*
 * Builds a four-type hierarchy and checks transitive subtype and supertype queries, a protobuf
 * round trip, and the error that build() gives when a type has no supertype.
 */
package com.briravik.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class TypeHierarchyTest {
    /**
     * Types are made from slash-separated internal names.
     */
    private static final Type A = Type.fromInternalName("com/example/A");
    private static final Type B = Type.fromInternalName("com/example/B");
    private static final Type C = Type.fromInternalName("com/example/C");
    private static final Type I = Type.fromInternalName("com/example/I");

    // C extends B implements I; B extends A; A extends Object.
    private static TypeHierarchy hierarchy() {
        return TypeHierarchy.builder()
                .addType(A, Type.OBJECT, new Type[0])
                .addType(B, A, new Type[0])
                .addType(C, B, new Type[] {I})
                .build();
    }

    @Test
    public void relationsAreTransitiveAndLeaveOutTheTypeItself() {
        TypeHierarchy hierarchy = hierarchy();
        // C is reached from A only through B, and A itself is left out.
        assertEquals(ImmutableSet.of(B, C), ImmutableSet.copyOf(hierarchy.getSubtypes(A)));
        // C's supertypes run up through B and A to Object and include its interface I.
        assertEquals(ImmutableSet.of(B, A, I, Type.OBJECT),
                ImmutableSet.copyOf(hierarchy.getSupertypes(C)));
        // An interface's subtypes include the class that implements it.
        assertEquals(ImmutableSet.of(C), ImmutableSet.copyOf(hierarchy.getSubtypes(I)));
    }

    @Test
    public void protoRoundTripGivesAnEqualHierarchy() {
        TypeHierarchy hierarchy = hierarchy();
        // The check passes only because TypeHierarchy equality compares contents, since fromProto
        // returns a new object.
        assertEquals(hierarchy, TypeHierarchy.fromProto(hierarchy.toProto()));
    }

    @Test
    public void buildRejectsATypeWithoutSupertype() {
        // A appears only as B's supertype and is never added with a supertype of its own, which
        // build() rejects.
        TypeHierarchy.Builder builder = TypeHierarchy.builder().addType(B, A, new Type[0]);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, builder::build);
        assertEquals("some types other than Object have a null supertype", e.getMessage());
    }
}
