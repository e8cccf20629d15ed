/*
 * Mixin config plugin that lets every mixin whose name lacks ".compat." apply, and applies the
 * others only when their target class loads and every member they refer to exists there.
 * shouldApplyMixin loads both classes as ASM trees through the Mixin service and hands them to
 * matches, which checks shadow fields, accessors, invokers, shadow methods, method selectors and
 * invoke targets in turn. Any failed load or missing member yields false. The other plugin hooks
 * do nothing.
 */
package dev.pridaria.flow.mixin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/** Excludes an integration mixin before it can resolve an absent target class. */
public final class OptionalTargets implements IMixinConfigPlugin {

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String name, ClassNode node, String mixin, IMixinInfo info) {}
    @Override public void postApply(String name, ClassNode node, String mixin, IMixinInfo info) {}

    @Override
    public boolean shouldApplyMixin(String target, String mixin) {
        // Non-compat mixins are applied without loading or inspecting anything.
        if (!mixin.contains(".compat.")) return true;
        try {
            IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
            // An absent target makes the lookup throw; the catch also covers linkage errors and
            // turns either into skipping the mixin.
            return matches(provider.getClassNode(target), provider.getClassNode(mixin));
        } catch (Exception | LinkageError missing) { return false; }
    }

    /**
     * Annotation values are a flat name, value, name, value list, so keys sit at even indices;
     * null means the key is absent or the list is null.
     */
    static Object value(AnnotationNode annotation, String key) {
        if (annotation.values != null) for (int i = 0; i < annotation.values.size(); i += 2)
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        return null;
    }

    /**
     * Merges runtime-visible and invisible annotations; either list may be null.
     */
    static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        ArrayList<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    /**
     * Splits a selector like foo(I)V at the first parenthesis into name foo and descriptor (I)V;
     * with no parenthesis every overload named foo matches.
     */
    static List<MethodNode> methods(ClassNode target, String selector) {
        int pos = selector.indexOf('(');
        String name = pos < 0 ? selector : selector.substring(0, pos);
        String desc = pos < 0 ? null : selector.substring(pos);
        return target.methods.stream().filter(m -> m.name.equals(name) && (desc == null || m.desc.equals(desc))).toList();
    }

    static boolean matches(ClassNode target, ClassNode mixin) {
        // A shadow field must exist in the target with the same name and descriptor.
        for (FieldNode field : mixin.fields) for (AnnotationNode a : annotations(field.visibleAnnotations, field.invisibleAnnotations))
            if (a.desc.endsWith("/Shadow;") && target.fields.stream().noneMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) return false;
        for (MethodNode hook : mixin.methods) for (AnnotationNode a : annotations(hook.visibleAnnotations, hook.invisibleAnnotations)) {
            if (a.desc.endsWith("/Accessor;")) {
                String name = (String) value(a, "value");
                // The field descriptor must equal the accessor's return type, e.g. a float
                // accessor needs a field of descriptor F.
                String desc = Type.getReturnType(hook.desc).getDescriptor();
                if (target.fields.stream().noneMatch(f -> f.name.equals(name) && f.desc.equals(desc))) return false;
            }
            // An invoker needs a target method with the annotation's name and the hook's full
            // descriptor.
            if (a.desc.endsWith("/Invoker;") && methods(target, (String) value(a, "value") + hook.desc).isEmpty()) return false;
            if (a.desc.endsWith("/Shadow;") && methods(target, hook.name + hook.desc).isEmpty()) return false;
            // Annotations without a method list, such as accessors, end their checks here.
            if (!(value(a, "method") instanceof List<?> selectors)) continue;
            for (Object selector : selectors) {
                List<MethodNode> selected = methods(target, (String) selector);
                if (selected.isEmpty()) return false;
                // The hook's last parameter is dropped before comparing, e.g. a hook (ILx/Op;)Z
                // requires a target method of descriptor (I)Z.
                if (a.desc.endsWith("/WrapMethod;")) {
                    Type[] args = Type.getArgumentTypes(hook.desc);
                    String expected = Type.getMethodDescriptor(Type.getReturnType(hook.desc), Arrays.copyOf(args, args.length - 1));
                    if (selected.stream().noneMatch(m -> m.desc.equals(expected))) return false;
                }
                Object raw = value(a, "at");
                // The at value may be one annotation or a list; a missing one yields no checks.
                List<?> ats = raw instanceof List<?> l ? l : raw == null ? List.of() : List.of(raw);
                for (Object item : ats) {
                    String invoke = (String) value((AnnotationNode) item, "target");
                    // Only targets naming a method call are checked; HEAD or TAIL points carry
                    // none.
                    if (invoke == null || !invoke.contains("(")) continue;
                    boolean found = false;
                    for (MethodNode method : selected) {
                        Iterator<AbstractInsnNode> instructions = method.instructions.iterator();
                        // A call matches when "L" + owner + ";" + name + descriptor equals the
                        // target exactly, e.g. Lnet/x/Foo;bar(I)V; a match in any selected
                        // overload counts.
                        while (instructions.hasNext())
                            if (instructions.next() instanceof MethodInsnNode call && invoke.equals("L" + call.owner + ";" + call.name + call.desc)) found = true;
                    }
                    if (!found) return false;
                }
            }
        }
        return true;
    }
}
