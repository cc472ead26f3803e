package com.briravik.android.instrumentation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A type descriptor or internal name.
 * <p>
 * A descriptor is what you think it is. For reference types, this looks like
 * <code>Ljava/lang/String;</code>.
 * <p>
 * An internal name is like a descriptor, but with the leading `L` and trailing ';' removed.
 */
public class Type {

    /**
     * The java.lang.Object type.
     */
    public static final Type OBJECT = Type.fromDescriptor("Ljava/lang/Object;");
    /**
     * Every instance holds a descriptor that starts with L, ends with ; and contains no dot, which
     * getInternalName relies on.
     */
    private final String descriptor;

    private Type(String descriptor) {
        this.descriptor = descriptor;
    }

    public static Type fromDescriptor(String descriptor) {
        if (descriptor == null) {
            return null;
        }
        Preconditions.checkArgument(isValidDescriptor(descriptor),
                "not a valid descriptor: %s", descriptor);
        return new Type(descriptor);
    }

    public static Type fromInternalName(String internalName) {
        if (internalName == null) {
            return null;
        }
        // For example, java/lang/String becomes Ljava/lang/String;, while the dotted
        // java.lang.String is rejected by the dot check.
        String descriptor = 'L' + internalName + ';';
        Preconditions.checkArgument(isValidDescriptor(descriptor),
                "not a valid internal name: %s", internalName);
        return new Type(descriptor);
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getInternalName() {
        // Strips the first and last characters, so Ljava/lang/String; becomes java/lang/String.
        return descriptor.substring(1, descriptor.length()-1);
    }

    private static boolean isValidDescriptor(String descriptor) {
        return descriptor.startsWith("L")
                && descriptor.endsWith(";")
                && !descriptor.contains(".");
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Uses exact class comparison, so an instance of a subclass never equals a Type.
        if (other == null || other.getClass() != Type.class) {
            return false;
        }
        return Objects.equals(descriptor, ((Type) other).descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(descriptor);
    }

    @Override
    public String toString() {
        // Shows the internal name rather than the full descriptor.
        return MoreObjects.toStringHelper(this)
                .add("type", getInternalName())
                .toString();
    }
}
