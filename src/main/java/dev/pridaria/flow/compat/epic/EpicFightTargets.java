/*
 * Decides whether the loaded classes have the exact shapes other code relies on, by reading their
 * bytecode through a caller-supplied function that maps a dotted class name to an ASM ClassNode.
 * The shapes checked are superclasses, field and method descriptors, access flags, and how often
 * certain methods are called inside given method bodies. Each public check runs one
 * short-circuiting chain inside a try that turns any RuntimeException into false, so a missing
 * class or an unexpected structure reads as unsupported rather than failing. The checks are
 * independent, need no call order and share only the descriptor constants and the private matching
 * helpers.
 */
package dev.pridaria.flow.compat.epic;

import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class EpicFightTargets {
    /**
     * Class names are kept in dotted form because that is what read receives; instruction owners
     * in bytecode use slashes, so WEARABLE is converted with replace before it is compared.
     */
    public static final String MESH = "yesman.epicfight.api.client.model.SkinnedMesh";
    public static final String WEARABLE = "yesman.epicfight.client.renderer.patched.layer.WearableItemLayer";
    public static final String FIRST_PERSON = "yesman.epicfight.client.renderer.FirstPersonRenderer";
    public static final String POSE_RENDERER = "yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer";
    /**
     * These are JVM method descriptors compared for exact string equality with MethodNode.desc, so
     * any change in a parameter type, parameter order or return type makes the lookup fail.
     */
    public static final String SET_ARMATURE = "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/model/Armature;F)V";
    public static final String FIRST_RENDER = "(Lnet/minecraft/client/player/LocalPlayer;Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IF)V";
    public static final String DRAW = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFILyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V";
    public static final String POSED = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFILyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V";
    public static final String ARMOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILyesman/epicfight/api/client/model/SkinnedMesh;Lyesman/epicfight/api/model/Armature;FFFLnet/minecraft/resources/ResourceLocation;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V";
    public static final String LAYER = "(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V";

    /**
     * Private constructor: the class has only static members and is not meant to be instantiated.
     */
    private EpicFightTargets() {
    }

    /**
     * Returns true only when every condition in the chain holds. Mesh must extend StaticMesh and
     * its part type must extend MeshPart. Mesh must also declare a non-static computerShaderSetup
     * field of the compute-shader type, and ClientConfig must have a public static boolean
     * activateComputeShader. Finally, the listed public methods must exist on the mesh, part,
     * vertex, matrix, armature and joint classes.
     */
    public static boolean meshSupported(Function<String, ClassNode> read) {
        try {
            // All ten reads run before any condition is tested, so a read that throws gives false
            // even when an earlier condition would already have failed.
            ClassNode mesh = read.apply(MESH);
            ClassNode config = read.apply("yesman.epicfight.config.ClientConfig");
            ClassNode base = read.apply("yesman.epicfight.api.client.model.StaticMesh");
            ClassNode part = read.apply("yesman.epicfight.api.client.model.MeshPart");
            ClassNode vertex = read.apply("yesman.epicfight.api.client.model.VertexBuilder");
            ClassNode drawing = read.apply("yesman.epicfight.api.client.model.Mesh$DrawingFunction");
            ClassNode meshPart = read.apply("yesman.epicfight.api.client.model.SkinnedMesh$SkinnedMeshPart");
            ClassNode matrix = read.apply("yesman.epicfight.api.utils.math.OpenMatrix4f");
            ClassNode armature = read.apply("yesman.epicfight.api.model.Armature");
            ClassNode joint = read.apply("yesman.epicfight.api.animation.Joint");
            // Order matters here: the null checks on mesh and meshPart come before their superName
            // is read, and field(config, ...) returns false on a null config before config.fields
            // is touched. Reordering these could turn a false result into a caught exception.
            return mesh != null && mesh.superName.equals("yesman/epicfight/api/client/model/StaticMesh")
                    && meshPart != null && meshPart.superName.equals("yesman/epicfight/api/client/model/MeshPart")
                    && mesh.fields.stream().anyMatch(f -> f.name.equals("computerShaderSetup")
                    && f.desc.equals("Lyesman/epicfight/client/renderer/shader/compute/ComputeShaderSetup;") && (f.access & Opcodes.ACC_STATIC) == 0)
                    && field(config, "activateComputeShader", "Z") && config.fields.stream().anyMatch(f -> f.name.equals("activateComputeShader")
                    && (f.access & Opcodes.ACC_STATIC) != 0)
                    && method(mesh, "draw", DRAW, Opcodes.ACC_PUBLIC)
                    && method(mesh, "drawPosed", POSED, Opcodes.ACC_PUBLIC)
                    && method(mesh, "getVertexPosition", "(ILorg/joml/Vector4f;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V", Opcodes.ACC_PUBLIC)
                    && method(mesh, "getVertexNormal", "(IILorg/joml/Vector3f;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V", Opcodes.ACC_PUBLIC)
                    && method(base, "getAllParts", "()Ljava/util/Collection;", Opcodes.ACC_PUBLIC)
                    && method(base, "uvs", "()[F", Opcodes.ACC_PUBLIC)
                    && method(part, "isHidden", "()Z", Opcodes.ACC_PUBLIC)
                    && method(part, "getVertices", "()Ljava/util/List;", Opcodes.ACC_PUBLIC)
                    && method(part, "getVanillaPartTransform", "()Lyesman/epicfight/api/utils/math/OpenMatrix4f;", Opcodes.ACC_PUBLIC)
                    && field(vertex, "position", "I") && field(vertex, "uv", "I")
                    && field(vertex, "normal", "I")
                    && field(drawing, "NEW_ENTITY", "Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;")
                    && method(matrix, "<init>", "()V", Opcodes.ACC_PUBLIC)
                    && method(matrix, "load", "(Lyesman/epicfight/api/utils/math/OpenMatrix4f;)Lyesman/epicfight/api/utils/math/OpenMatrix4f;", Opcodes.ACC_PUBLIC)
                    && method(matrix, "mulBack", "(Lyesman/epicfight/api/utils/math/OpenMatrix4f;)Lyesman/epicfight/api/utils/math/OpenMatrix4f;", Opcodes.ACC_PUBLIC)
                    && method(matrix, "removeTranslation", "(Lyesman/epicfight/api/utils/math/OpenMatrix4f;Lyesman/epicfight/api/utils/math/OpenMatrix4f;)Lyesman/epicfight/api/utils/math/OpenMatrix4f;", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                    && method(armature, "searchJointById", "(I)Lyesman/epicfight/api/animation/Joint;", Opcodes.ACC_PUBLIC)
                    && method(joint, "getToOrigin", "()Lyesman/epicfight/api/utils/math/OpenMatrix4f;", Opcodes.ACC_PUBLIC);
        } catch (RuntimeException failure) {
            // A lookup failure or a dereference of an absent class both end here as unsupported.
            return false;
        }
    }

    /**
     * Requires renderLayer with the LAYER descriptor and a private renderArmor with the ARMOR
     * descriptor. It then checks the body of renderLayer: exactly three calls to renderArmor on
     * WearableItemLayer itself, and exactly one local-variable slot typed ItemStack.
     */
    public static boolean wearableSupported(Function<String, ClassNode> read) {
        try {
            ClassNode wearable = read.apply(WEARABLE);
            MethodNode layer = find(wearable, "renderLayer", LAYER);
            if (layer == null
                    || !method(wearable, "renderArmor", ARMOR, Opcodes.ACC_PRIVATE))
                return false;
            // This counts invoke instructions whose owner, name and descriptor all match. A call
            // to renderArmor with any other descriptor is not counted.
            long calls = 0;
            for (AbstractInsnNode instruction : layer.instructions)
                if (instruction instanceof MethodInsnNode call && call.owner.equals(WEARABLE.replace('.', '/'))
                        && call.name.equals("renderArmor") && call.desc.equals(ARMOR))
                    calls++;
            // Debug entries are reduced to distinct slot indexes. For example, an ItemStack local
            // recorded at slot 7 over two ranges counts as 1, while entries at slots 7 and 9 count
            // as 2 and fail. If the method has no local-variable table, the count is 0, so the
            // check fails.
            long stacks = layer.localVariables == null ? 0 : layer.localVariables.stream()
                    .filter(local -> local.desc.equals("Lnet/minecraft/world/item/ItemStack;"))
                    .map(local -> local.index).distinct().count();
            return calls == 3 && stacks == 1;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * A null class gives a null method from find, so this returns false without throwing.
     */
    public static boolean firstPersonSupported(Function<String, ClassNode> read) {
        try {
            return method(read.apply(FIRST_PERSON), "render", FIRST_RENDER, Opcodes.ACC_PUBLIC);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Checks several things in turn. HumanoidArmature must extend Armature, and the player patch
     * must have a public updateMotion(boolean). LivingEntityPatch must expose both motion fields
     * publicly, and the Pose, JointTransform, Vec3f, EntityPatch and Armature methods must be
     * present. Lastly, setArmaturePose must call Armature.setPose exactly once and
     * FirstPersonRenderer.render must call getPoseAsTransformMatrix exactly twice.
     */
    public static boolean pourSupported(Function<String, ClassNode> read) {
        try {
            ClassNode pose = read.apply("yesman.epicfight.api.animation.Pose");
            ClassNode joint = read.apply("yesman.epicfight.api.animation.JointTransform");
            ClassNode armature = read.apply("yesman.epicfight.api.model.Armature");
            ClassNode humanoid = read.apply("yesman.epicfight.model.armature.HumanoidArmature");
            ClassNode living = read.apply("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            // The null check on humanoid has to come before superName is dereferenced; the other
            // classes are null-safe through method and field.
            return humanoid != null && humanoid.superName.equals(
                    "yesman/epicfight/api/model/Armature")
                    && method(read.apply("yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch"),
                    "updateMotion", "(Z)V", Opcodes.ACC_PUBLIC)
                    && field(living, "currentLivingMotion",
                    "Lyesman/epicfight/api/animation/LivingMotion;")
                    && field(living, "currentCompositeMotion",
                    "Lyesman/epicfight/api/animation/LivingMotion;")
                    && method(pose, "<init>", "(Ljava/util/Map;)V",
                    Opcodes.ACC_PUBLIC)
                    && method(pose, "getJointTransformData", "()Ljava/util/Map;",
                    Opcodes.ACC_PUBLIC)
                    && method(pose, "orElseEmpty",
                    "(Ljava/lang/String;)Lyesman/epicfight/api/animation/JointTransform;",
                    Opcodes.ACC_PUBLIC)
                    && method(pose, "putJointData",
                    "(Ljava/lang/String;Lyesman/epicfight/api/animation/JointTransform;)V",
                    Opcodes.ACC_PUBLIC)
                    && method(joint, "copy",
                    "()Lyesman/epicfight/api/animation/JointTransform;", Opcodes.ACC_PUBLIC)
                    && method(joint, "rotation", "()Lorg/joml/Quaternionf;", Opcodes.ACC_PUBLIC)
                    && method(joint, "translation",
                    "()Lyesman/epicfight/api/utils/math/Vec3f;", Opcodes.ACC_PUBLIC)
                    && method(joint, "scale", "()Lyesman/epicfight/api/utils/math/Vec3f;",
                    Opcodes.ACC_PUBLIC)
                    && method(joint, "empty",
                    "()Lyesman/epicfight/api/animation/JointTransform;",
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                    && method(joint, "interpolate",
                    "(Lyesman/epicfight/api/animation/JointTransform;Lyesman/epicfight/api/animation/JointTransform;F)Lyesman/epicfight/api/animation/JointTransform;",
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                    && method(read.apply("yesman.epicfight.api.utils.math.Vec3f"),
                    "set", "(Lyesman/epicfight/api/utils/math/Vec3f;)Lyesman/epicfight/api/utils/math/Vec3f;",
                    Opcodes.ACC_PUBLIC)
                    && method(read.apply("yesman.epicfight.world.capabilities.entitypatch.EntityPatch"),
                    "getOriginal",
                    "()Lnet/minecraft/world/entity/Entity;", Opcodes.ACC_PUBLIC)
                    && method(armature, "setPose", "(Lyesman/epicfight/api/animation/Pose;)V",
                    Opcodes.ACC_PUBLIC)
                    && method(armature, "getPoseAsTransformMatrix",
                    "(Lyesman/epicfight/api/animation/Pose;Z)[Lyesman/epicfight/api/utils/math/OpenMatrix4f;",
                    Opcodes.ACC_PUBLIC)
                    && armatureCalls(find(read.apply(POSE_RENDERER),
                    "setArmaturePose", SET_ARMATURE), "setPose",
                    "(Lyesman/epicfight/api/animation/Pose;)V") == 1
                    && armatureCalls(find(read.apply(FIRST_PERSON), "render",
                    FIRST_RENDER), "getPoseAsTransformMatrix",
                    "(Lyesman/epicfight/api/animation/Pose;Z)[Lyesman/epicfight/api/utils/math/OpenMatrix4f;") == 2;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Counts only instructions whose owner is exactly Armature. A call compiled against a subclass
     * names that subclass as owner and is not counted. A null method gives 0, which fails both the
     * equals-1 and the equals-2 checks in pourSupported.
     */
    private static int armatureCalls(MethodNode method, String name, String descriptor) {
        if (method == null) return 0;
        int count = 0;
        for (AbstractInsnNode instruction : method.instructions)
            if (instruction instanceof MethodInsnNode call
                    && call.owner.equals("yesman/epicfight/api/model/Armature")
                    && call.name.equals(name) && call.desc.equals(descriptor)) count++;
        return count;
    }

    /**
     * Matching on both name and descriptor tells overloads apart, and the first match in
     * declaration order is returned. A null class yields null, which the callers treat as absent.
     */
    private static MethodNode find(ClassNode node, String name, String descriptor) {
        if (node == null) return null;
        for (MethodNode method : node.methods)
            if (method.name.equals(name) && method.desc.equals(descriptor))
                return method;
        return null;
    }

    /**
     * Requires every bit in flags and ignores the rest. For flags PUBLIC|STATIC (0x0009), access
     * 0x0019 (public static final) masks to 0x0009 and passes, while access 0x0001 masks to 0x0001
     * and fails.
     */
    private static boolean method(ClassNode node, String name, String descriptor, int flags) {
        MethodNode method = find(node, name, descriptor);
        return method != null && (method.access & flags) == flags;
    }

    /**
     * Only public fields match. Static-ness is not tested here, which is why meshSupported checks
     * the static bit of activateComputeShader separately. A null class gives false.
     */
    private static boolean field(ClassNode node, String name, String descriptor) {
        return node != null && node.fields.stream().anyMatch(field ->
                field.name.equals(name) && field.desc.equals(descriptor)
                        && (field.access & Opcodes.ACC_PUBLIC) != 0);
    }
}
