package dev.pridaria.flow.particle;

import dev.pridaria.flow.geometry.ModelDecals;
import dev.pridaria.flow.geometry.ModelSolid;

import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A model's geometry for blood: its own shape, and the shapes it reaches into in neighbouring blocks, each keyed by
 * its offset in whole blocks from the model's; its decal faces; and, for a model with moving parts, which faces move
 * and what moves them, beside the shapes at rest.
 */
public record ModelParts(VoxelShape own, Map<Long, VoxelShape> around, List<ModelDecals.Face> faces, int[] moving,
    ModelParts.Mover mover, VoxelShape fixedOwn, Map<Long, VoxelShape> fixedAround) {

    /**
     * A model with no moving parts has no mover, and its shapes at rest are its live ones.
     */
    public ModelParts(VoxelShape own, Map<Long, VoxelShape> around, List<ModelDecals.Face> faces) {
        this(own, around, faces, null, null, own, around);
    }

    /**
     * A block offset packed in three bytes, each holding -128..127.
     */
    public static long key(int dx, int dy, int dz) {
        // Each part is shifted by 128 into 0..255, so (1, -1, 0) packs to 129 << 16 | 127 << 8 |
        // 128. Outside -128..127 a part spills into its neighbour and keys collide.
        return ((dx + 128L) << 16) | ((dy + 128L) << 8) | (dz + 128L);
    }

    /**
     * Back to the block offset the key names.
     */
    public static int[] offset(long key) {
        // Masks each byte and takes the 128 back off; exact for keys made by key.
        return new int[] {(int) ((key >> 16) & 0xFF) - 128, (int) ((key >> 8) & 0xFF) - 128, (int) (key & 0xFF) - 128};
    }

    /**
     * The shape reaching into that block, or null where there is none.
     */
    VoxelShape into(int dx, int dy, int dz) {
        return around.get(key(dx, dy, dz));
    }

    /**
     * The shape at rest reaching into that block, or null where there is none.
     */
    VoxelShape fixedInto(int dx, int dy, int dz) {
        return fixedAround.get(key(dx, dy, dz));
    }

    /**
     * The moving part a face belongs to, or -1 where it does not move.
     */
    int moved(int face) {
        // When moving and mover are both set, face must index moving.
        return moving == null || mover == null ? -1 : moving[face];
    }

    /**
     * What moves a model's parts, answering where they stand.
     */
    public interface Mover {

        /**
         * The part's box in this frame.
         */
        double[] frame(int part);

        /**
         * The part's box as last held.
         */
        double[] held(int part);

        /**
         * How far the answers reach; unbounded by default.
         */
        default double reach() {
            return Double.POSITIVE_INFINITY;
        }

        /**
         * The faces drawn at the block.
         */
        List<ModelSolid.Face> drawnAt(long block);

        /**
         * Notes that the block was seen.
         */
        void seen(long block);

        /**
         * Holds what the block was last seen with.
         */
        void hold(long block);

        /**
         * Whether nothing needs keeping any more.
         */
        boolean gone();

        /**
         * The block the owner is in, or Long.MIN_VALUE where none is known.
         */
        default long block() {
            return Long.MIN_VALUE;
        }

    }

}
