package dev.pridaria.flow.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.MixinService;

/**
 * Leaves out a compat mixin whose target is absent or lacks a field or method the mixin shadows,
 * accesses or invokes, so another version of the other mod does not stop the game from starting.
 */
public final class OptionalTargets implements IMixinConfigPlugin {
  @Override
  public void onLoad(String mixinPackage) {}

  @Override
  public String getRefMapperConfig() {
    // Null keeps the default refmap.
    return null;
  }

  @Override
  public boolean shouldApplyMixin(String target, String mixin) {
    // Only mixins in a .compat. package are checked; all others always apply.
    if (!mixin.contains(".compat.")) return true;
    IClassBytecodeProvider provider = MixinService.getService().getBytecodeProvider();
    ClassNode needs;
    try {
      needs = provider.getClassNode(mixin);
    } catch (Exception | LinkageError unreadable) {
      return true; // The mixin cannot be read here: it is applied as without this check
    }
    ClassNode has;
    try {
      has = provider.getClassNode(target);
    } catch (ClassNotFoundException absent) {
      // The target class is absent, so the other mod is not loaded.
      return false; // The mod is not here
    } catch (Exception | LinkageError unreadable) {
      // The target cannot be read: the mixin is applied as without this check.
      return true;
    }
    String missing = missing(has, needs);
    if (missing == null) return true;
    LogManager.getLogger("pridaria_flow")
        .warn(
            "{} is left out: {} has no {} (another version of that mod than this was made for)",
            mixin, target, missing);
    return false;
  }

  @Override
  public void acceptTargets(Set<String> mine, Set<String> others) {}

  @Override
  public List<String> getMixins() {
    // Null: no mixins are added beyond the config's own.
    return null;
  }

  @Override
  public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

  @Override
  public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

  /**
   * ASM keeps annotation values as a flat list: name, value, name, value.
   */
  static Object value(AnnotationNode node, String key) {
    if (node.values == null) return null;
    for (int i = 0; i < node.values.size(); i += 2) {
      if (node.values.get(i).equals(key)) return node.values.get(i + 1);
    }
    return null;
  }

  /**
   * Matched by descriptor ending, so any annotation class with that simple name counts; visible
   * and invisible ones are both searched.
   */
  static AnnotationNode annotation(
      List<AnnotationNode> visible, List<AnnotationNode> invisible, String ending) {
    List<AnnotationNode> all = new ArrayList<>();
    if (visible != null) all.addAll(visible);
    if (invisible != null) all.addAll(invisible);
    for (AnnotationNode node : all) if (node.desc.endsWith(ending)) return node;
    return null;
  }

  /** The first field or method the mixin needs and the target lacks, or null. */
  static String missing(ClassNode target, ClassNode mixin) {
    // @Shadow fields must exist with the same descriptor
    for (FieldNode field : mixin.fields) {
      if (annotation(field.visibleAnnotations, field.invisibleAnnotations, "/Shadow;") == null) continue;
      // Name and descriptor must both match: a field whose type changed counts as missing.
      if (target.fields.stream().noneMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))) {
        return "field " + field.name + " " + field.desc;
      }
    }
    for (MethodNode hook : mixin.methods) {
      // An @Accessor with an explicit name: the field's type is the getter's return or the
      // setter's argument
      AnnotationNode accessor =
          annotation(hook.visibleAnnotations, hook.invisibleAnnotations, "/gen/Accessor;");
      // Only an explicit name is checked; accessors that take their name from the method are not.
      if (accessor != null && value(accessor, "value") instanceof String name) {
        Type[] args = Type.getArgumentTypes(hook.desc);
        // Getter "()I" gives "I"; setter "(I)V" gives the argument, "I".
        String desc = (args.length == 0 ? Type.getReturnType(hook.desc) : args[0]).getDescriptor();
        if (target.fields.stream().noneMatch(f -> f.name.equals(name) && f.desc.equals(desc))) {
          return "field " + name + " " + desc;
        }
      }
      // An @Invoker with an explicit name: the method must exist with the same descriptor
      AnnotationNode invoker =
          annotation(hook.visibleAnnotations, hook.invisibleAnnotations, "/gen/Invoker;");
      // The invoker's own descriptor must equal the target method's exactly.
      if (invoker != null && value(invoker, "value") instanceof String method
          && target.methods.stream()
              .noneMatch(m -> m.name.equals(method) && m.desc.equals(hook.desc))) {
        return "method " + method + hook.desc;
      }
      // A @Shadow method must exist with the same name and descriptor
      if (annotation(hook.visibleAnnotations, hook.invisibleAnnotations, "/Shadow;") == null) continue;
      if (target.methods.stream()
          .noneMatch(m -> m.name.equals(hook.name) && m.desc.equals(hook.desc))) {
        return "method " + hook.name + hook.desc;
      }
    }
    // Only the first lack is reported.
    return null;
  }
}
