/*
 * Rewrites method-call instructions in a class as ASM streams it to the next visitor. Each method
 * is wrapped in a MethodAdapter. That adapter builds a key from the owner, name and descriptor of
 * each call, looks the key up in the shared replacement map, and on a hit emits a static call to
 * the spec's replacement method instead of the original call.
 */
package com.briravik.android.instrumentation;

import com.briravik.android.build.InstrumentationSpecProtos.InvocationReplacementSpec;
import com.briravik.android.build.InstrumentationSpecProtos.MethodRef;

import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class InstrumentationAdapter extends ClassVisitor {
    private final Map<String, InvocationReplacementSpec> methodReplacementMap;

    public InstrumentationAdapter(
            ClassVisitor cv,
            final Map<String, InvocationReplacementSpec> methodReplacementMap
    ) {
        super(Opcodes.ASM7, cv);
        this.methodReplacementMap = methodReplacementMap;
    }

    @Override
    public MethodVisitor visitMethod(
            int access, String name, String descriptor, String signature, String[] exceptions) {
        // mv stays null when there is no downstream class visitor, and MethodAdapter then drops
        // every call instruction.
        MethodVisitor mv = null;
        if (cv != null) {
            mv = cv.visitMethod(access, name, descriptor, signature, exceptions);
        }
        return new MethodAdapter(mv);
    }

    private class MethodAdapter extends MethodVisitor {
        private MethodAdapter(MethodVisitor mv) {
            super(Opcodes.ASM7, mv);
        }

        @Override
        public void visitMethodInsn(
                int opcode, String owner, String name, String descriptor, boolean isInterface) {

            // Key format example: owner android/view/View, name setTag and descriptor
            // (Ljava/lang/Object;)V give "Landroid/view/View;.setTag(Ljava/lang/Object;)V".
            final String fullMethod = "L" + owner + ";." + name + descriptor;
            final InvocationReplacementSpec spec = methodReplacementMap.get(fullMethod);
            if (mv == null) {
                return;
            }

            // INVOKESPECIAL calls, such as constructors and super calls, are always kept even when
            // the map has an entry.
            if (spec == null || opcode == Opcodes.INVOKESPECIAL) {
                mv.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
                return;
            }

            // Replace the instruction with a call to the replacement method.
            final MethodRef replacement = spec.getReplacement();

            // Builds the method descriptor from the spec's type descriptors. For example, return
            // type V and parameter Landroid/view/View; give (Landroid/view/View;)V.
            final org.objectweb.asm.commons.Method replacementMethod
                    = new org.objectweb.asm.commons.Method(
                    replacement.getName(),
                    Type.getType(replacement.getReturnType()),
                    replacement.getParameterTypesList().stream()
                            .map(Type::getType)
                            .toArray(Type[]::new)
            );
            // The static call takes the original call's operands from the stack, so the
            // replacement's parameters have to match them, for example the receiver followed by
            // the arguments of a virtual call. The owner descriptor Lcom/a/B; becomes the internal
            // name com/a/B.
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    Type.getType(replacement.getClassName()).getInternalName(),
                    replacementMethod.getName(),
                    replacementMethod.getDescriptor(),
                    false);
        }
    }
}
