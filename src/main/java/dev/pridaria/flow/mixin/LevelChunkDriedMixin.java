/*
 * Adds a slot for dried-tile data to LevelChunk, which other code reads and sets through the
 * DriedChunk getter and setter. After every setBlockState returns, it reports to DriedGround in
 * two cases: a block changed at a position the dried data holds, or water appeared where there was
 * no fluid. Until the slot is set, the hook does nothing.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.event.DriedGround;
import dev.pridaria.flow.geometry.DriedChunk;
import dev.pridaria.flow.geometry.DriedTiles;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Watches block-state writes in chunks that carry dried marks, reporting changes under held marks and water flowing in.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkDriedMixin implements DriedChunk {
    /**
     * Stays null until something calls the setter, and every write check is skipped while it is
     * null.
     */
    @Unique private DriedTiles bloodmarks$driedTiles;

    @Override
    public DriedTiles bloodmarks$dried() {
        return bloodmarks$driedTiles;
    }

    @Override
    public void bloodmarks$dried(DriedTiles tiles) {
        bloodmarks$driedTiles = tiles;
    }

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void bloodmarks$blockChanged(BlockPos pos, BlockState state, boolean moved, CallbackInfoReturnable<BlockState> cir) {
        DriedTiles dried = bloodmarks$driedTiles;
        BlockState old = cir.getReturnValue();
        // A null previous state ends the hook before any report, as does a chunk without dried
        // data.
        if (dried == null || old == null) {
            return;
        }
        // The position is packed with BlockPos.asLong, so holdsAt must key its marks the same way.
        boolean holding = dried.holdsAt(pos.asLong());
        if (holding) {
            DriedGround.changed((LevelChunk) (Object) this, pos, old, state);
        }
        // Only a change from no fluid to water counts as wetting. This check is separate from the
        // one above, so a single write can report both a change and a wetting.
        if (old.getFluidState().isEmpty() && state.getFluidState().is(FluidTags.WATER)) {
            DriedGround.wetted((LevelChunk) (Object) this, pos);
        }
    }
}
