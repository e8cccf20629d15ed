// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.state.BlockState, written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of property values of a block; states are made once by their block. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isTagged(tag);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        @SuppressWarnings("unchecked")
        T cast = (T) value;
        return cast;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        return block.stateWith(values, property, value);
    }

    public FluidState getFluidState() {
        return block.fluidState(this);
    }

    public SoundType getSoundType() {
        return block.soundType();
    }

    /**
     * Ignores level, position and entity, unlike the game, which passes them to the block.
     */
    public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) {
        return block.soundType();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.mapColor();
    }

    /**
     * Ignores level and position, so each block has one shape; the game passes both, and the
     * context in the overload below, to the block.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.shape();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.shape();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? block.shape() : Shapes.empty();
    }

    public boolean blocksMotion() {
        return block.hasCollision() && !block.shape().isEmpty();
    }

    public RenderShape getRenderShape() {
        return block.renderShape();
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    /**
     * Always zero, while the game offsets some blocks by position, according to their offset type.
     */
    public Vec3 getOffset(BlockGetter level, BlockPos pos) {
        return Vec3.ZERO;
    }

    public long getSeed(BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
