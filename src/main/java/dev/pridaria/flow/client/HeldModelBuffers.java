package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

public final class HeldModelBuffers {
    private HeldModelBuffers() {
    }

    // the active blood pass; begin hands back the previous one so end can restore it
    private static MultiBufferSource pass;
    private static boolean inside;

    // stack of the items currently being drawn, so model quads can find
    // the stack they belong to
    private static ItemStack[] items = new ItemStack[8];
    private static int depth;

    public static MultiBufferSource begin(MultiBufferSource blood) {
        var previous = pass;
        pass = blood;
        // A new pass starts with no forwarding call in progress.
        inside = false;
        return previous;
    }

    public static void end(MultiBufferSource previous) {
        pass = previous;
        inside = false;
    }

    public static MultiBufferSource drawing(ItemStack stack) {
        if (depth == items.length) {
            // Grows by doubling, so nesting deeper than 8 still fits (8 -> 16 -> 32).
            items = Arrays.copyOf(items, depth * 2);
        }
        items[depth++] = stack;
        // the pass is switched off while the item is drawn
        return begin(null);
    }

    public static void drawn(MultiBufferSource previous) {
        // An unmatched drawn leaves depth at zero but still restores the pass.
        if (depth > 0) {
            items[--depth] = null;
        }
        end(previous);
    }

    // starts a blood pass for the model quads of the innermost item being
    // drawn, when no pass is active
    public static ModelBloodPass model(Object model, Object view, int light) {
        // Runs only while drawing has switched the pass off. It uses the innermost stack and only
        // works on the render thread.
        if (pass == null && depth != 0 && RenderSystem.isOnRenderThread()) {
            var stack = items[depth - 1];
            if (stack == null || stack.isEmpty()) {
                return null;
            }
            var blood = ModelBloodPass.beginItem(stack, Minecraft.getInstance()
                    .renderBuffers().bufferSource(), light, true);
            if (blood != null) {
                blood.itemView(model, view);
            }
            return blood;
        }

        return null;
    }

    // forwards a buffer request to the active pass; calls made while already
    // inside are not forwarded again
    public static VertexConsumer asked(RenderType type) {
        var to = pass;
        if (to == null || inside || !RenderSystem.isOnRenderThread()) {
            return null;
        }

        // Blocks re-entry while the pass handles the request. The finally block resets the flag
        // even if the call throws.
        inside = true;
        try {
            return to.getBuffer(type);
        } finally {
            inside = false;
        }
    }

    // a request the pass itself makes on the game's buffers later, while vertices are written to
    // what it handed out, counts as inside too and is not forwarded back to it
    public static VertexConsumer own(MultiBufferSource buffers, RenderType type) {
        var was = inside;
        inside = true;
        try {
            return buffers.getBuffer(type);
        } finally {
            inside = was;
        }
    }
}
