package com.briravik.android.instrumentation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.ImmutableGraph;
import com.google.common.graph.MutableGraph;
import com.briravik.android.build.InstrumentationSpecProtos.SerializedTypeHierarchy;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A representation of the JVM class hierarchy.
 * <p>
 * A type hierarchy is instantiated via a {@link Builder}. Types present in the hierarchy
 * must either appear as the first argument to
 * {@link Builder#addType(Type, Type, Type[])} or as the second argument in order for they and all
 * of their recursive supertypes to be included.
 */
public class TypeHierarchy {

    /**
     * Direct edges only: each type points to its superclass and to the interfaces it declares.
     */
    private final ImmutableGraph<Type> hierarchy;
    /**
     * Has an edge from each type to every transitive supertype, and no self-edges.
     */
    private final Graph<Type> hierarchyClosure;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Adds edges directly, without the interface-to-Object edges that addType adds. The serialized
     * edges must already include them, or build rejects the result.
     */
    public static TypeHierarchy fromProto(
            SerializedTypeHierarchy typeHierarchy) {
        final Builder builder = builder();
        typeHierarchy.getEdgeList().forEach(e ->
                builder.hierarchyBuilder.putEdge(
                        Type.fromDescriptor(e.getType()),
                        Type.fromDescriptor(e.getSupertype())));
        return builder.build();
    }

    /**
     * Writes only direct edges; the closure is rebuilt when read back.
     */
    public SerializedTypeHierarchy toProto() {
        final SerializedTypeHierarchy.Builder builder =
                SerializedTypeHierarchy.newBuilder();
        hierarchy.edges().forEach(e ->
                builder.addEdgeBuilder()
                        .setType(e.nodeU().getDescriptor())
                        .setSupertype(e.nodeV().getDescriptor()));
        return builder.build();
    }

    public static class Builder {

        /**
         * Duplicate edges collapse, so adding the same type or interface twice has no effect.
         */
        private final ImmutableGraph.Builder<Type> hierarchyBuilder =
                GraphBuilder.directed().immutable();

        private Builder() {
        }

        /**
         * Add a type to the hierarchy.
         *
         * @param type       The type to add
         * @param supertype  A Supertype (can be null)
         * @param interfaces Any interfaces the type implements (can be empty)
         * @return this
         */
        public Builder addType(final Type type, final Type supertype,
                               final Iterable<Type> interfaces) {
            // A null supertype is only valid for Object; build rejects any other type that has no
            // outgoing edge.
            if (supertype != null) {
                hierarchyBuilder.putEdge(type, supertype);
            } else {
                hierarchyBuilder.addNode(type);
            }
            // Linking each interface to Object gives it an outgoing edge, so build accepts it
            // without its own addType. Its superinterfaces appear only if the interface is added
            // itself.
            for (Type iface : interfaces) {
                hierarchyBuilder.putEdge(type, iface);
                hierarchyBuilder.putEdge(iface, Type.OBJECT);
            }

            return this;
        }

        /**
         * Convenience overload of {@link #addType(Type, Type, Iterable)}.
         */
        public Builder addType(
                final Type type, final Type supertype,
                final Type[] interfaces) {
            return addType(type, supertype, Arrays.asList(interfaces));
        }

        /**
         * Every node other than Object needs a successor. For example, addType(A, B, []) without
         * addType(B, OBJECT, []) fails, because B then has no supertype.
         */
        public TypeHierarchy build() {
            final ImmutableGraph<Type> hierarchy = hierarchyBuilder.build();
            long nonObjectTypesWithNullSupertype = hierarchy.nodes().stream()
                    .filter(type -> Iterables.isEmpty(hierarchy.successors(type)))
                    .filter(type -> !Type.OBJECT.equals(type))
                    .count();
            Preconditions.checkArgument(nonObjectTypesWithNullSupertype == 0,
                    "some types other than Object have a null supertype");
            return new TypeHierarchy(hierarchy);
        }
    }

    private TypeHierarchy(ImmutableGraph<Type> hierarchy) {
        this.hierarchy = hierarchy;

        // The transitive closure counts every node as reachable from itself. It is copied into a
        // mutable graph so those self-edges can be removed.
        final MutableGraph<Type> hierarchyClosure =
                Graphs.copyOf(Graphs.transitiveClosure(this.hierarchy));

        // remove all self-edges (we don't consider
        // a type to be its own subtype or supertype)
        hierarchyClosure.nodes().forEach(n -> hierarchyClosure.removeEdge(n, n));
        this.hierarchyClosure = hierarchyClosure;
    }

    /**
     * Return true iff the given type is in the hierarchy.
     */
    public boolean contains(final Type type) {
        return hierarchy.nodes().contains(type);
    }

    /**
     * Return all subtypes of the given type.
     * <p>
     * This returns all recursive subtypes. For instance, if a type {@code A}
     * is a subtype of another type {@code B}, and a type {@code C} is a subtype of A,
     * then an iterator over {@code getSubtypes(B)} yields {@code C} and {@code A}, in some
     * order.
     *
     * @param type The type to fetch subtypes for.
     * @return An unordered Iterable over the subtypes of {@code type}.
     * @throws NoSuchElementException if the specified type was not in the hierarchy
     */
    public Iterable<Type> getSubtypes(final Type type) {
        // In the closure, predecessors are exactly the transitive subtypes.
        if (!contains(type)) {
            throw new NoSuchElementException("type not present in this hierarchy: " + type);
        }
        return hierarchyClosure.predecessors(type);
    }

    /**
     * Return all supertypes of the given type.
     * <p>
     * This returns all recursive supertypes, including transitively-implemented interfaces.
     * For instance, if a type {@code A}
     * is a subtype of another type {@code B}, and a type {@code C} is a subtype of A,
     * then an iterator over {@code getSupertypes(C)} yields {@code A} and {@code B}, in some
     * order.
     *
     * @param type The type to fetch supertypes for.
     * @return An unordered Iterable over the supertypes of {@code type}.
     * @throws NoSuchElementException if the specified type was not in the hierarchy
     */
    public Iterable<Type> getSupertypes(final Type type) {
        if (!contains(type)) {
            throw new NoSuchElementException("type not present in this hierarchy: " + type);
        }
        return hierarchyClosure.successors(type);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != TypeHierarchy.class) {
            return false;
        }
        // Only the direct graph is compared, because the closure is derived from it.
        return Objects.equals(hierarchy, ((TypeHierarchy) other).hierarchy);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hierarchy);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("hierarchy", hierarchy)
                .toString();
    }
}
