// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.Block, written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with plain settings; it makes every state of its properties when built. */
public class Block {
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();

    private final SoundType soundType;
    private final MapColor mapColor;
    private final VoxelShape shape;
    private final boolean collision;
    private final RenderShape renderShape;
    private final FluidState fluid;
    private final Set<TagKey<Block>> tags;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();
    private final BlockState defaultState;

    public Block(SoundType soundType, MapColor mapColor, VoxelShape shape, boolean collision, RenderShape renderShape,
            FluidState fluid, Set<TagKey<Block>> tags, Property<?>... properties) {
        this.soundType = soundType;
        this.mapColor = mapColor;
        this.shape = shape;
        this.collision = collision;
        this.renderShape = renderShape;
        this.fluid = fluid;
        this.tags = Set.copyOf(tags);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> more = new LinkedHashMap<>(combo);
                    more.put(property, value);
                    next.add(more);
                }
            }
            combos = next;
        }
        List<BlockState> states = new ArrayList<>();
        synchronized (BY_ID) {
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                BlockState state = new BlockState(this, combo);
                byValues.put(Map.copyOf(combo), state);
                states.add(state);
                // IDs follow construction order and include unregistered blocks; the game numbers
                // states after registration, in registry order.
                IDS.put(state, BY_ID.size());
                BY_ID.add(state);
            }
        }
        this.stateDefinition = new StateDefinition<>(this, states);
        // The first combination, each property at its first possible value, where game blocks
        // choose theirs through registerDefaultState.
        this.defaultState = states.get(0);
    }

    public Block(SoundType soundType, MapColor mapColor, Property<?>... properties) {
        this(soundType, mapColor, Shapes.block(), true, RenderShape.MODEL, null, Set.of(), properties);
    }

    public static int getId(BlockState state) {
        synchronized (BY_ID) {
            Integer id = state == null ? null : IDS.get(state);
            return id == null ? 0 : id;
        }
    }

    public static BlockState stateById(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The state with one property changed; used by BlockState.setValue. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values, Property<?> property, Comparable<?> value) {
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return byValues.get(Map.copyOf(changed));
    }

    public boolean isTagged(TagKey<Block> tag) {
        return tags.contains(tag) || tag.holds(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this));
    }

    public boolean isAir() {
        return this == Blocks.AIR;
    }

    public SoundType soundType() {
        return soundType;
    }

    public MapColor mapColor() {
        return mapColor;
    }

    public VoxelShape shape() {
        return shape;
    }

    public boolean hasCollision() {
        return collision;
    }

    public RenderShape renderShape() {
        return renderShape;
    }

    public FluidState fluidState(BlockState state) {
        return fluid == null ? Fluids.EMPTY.defaultFluidState() : fluid;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
