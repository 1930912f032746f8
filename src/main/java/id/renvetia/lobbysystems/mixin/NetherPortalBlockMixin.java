/*
 * Keeps the nether portal blocks of Lobby Systems portals in place when a neighbouring block
 * changes. The handler runs before vanilla's updateShape and, for a block that
 * LobbySystemsMod.isManagedPortalBlock reports as managed, returns the state unchanged. This skips
 * the vanilla frame check. Every other portal block goes through vanilla logic as usual.
 */
package id.renvetia.lobbysystems.mixin;

import id.renvetia.lobbysystems.LobbySystemsMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A nether portal block of a Lobby Systems portal stays when a neighbour changes, since its frame
 * may be any block rather than obsidian.
 */
@Mixin(NetherPortalBlock.class)
public abstract class NetherPortalBlockMixin {
    /**
     * The injection is cancellable, so setting a return value here ends updateShape before its
     * vanilla body runs.
     */
    @Inject(method = "updateShape", at = @At("HEAD"), cancellable = true)
    private void lobbySystems$keepManagedPortal(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                                Direction direction, BlockPos neighborPos, BlockState neighborState,
                                                RandomSource random, CallbackInfoReturnable<BlockState> cir) {
        // updateShape only receives a LevelReader, while the managed-portal lookup needs a Level,
        // so any other reader falls through to vanilla behaviour.
        if (level instanceof Level world && LobbySystemsMod.isManagedPortalBlock(world, pos)) {
            // Returning the same state keeps the block as it is, and setReturnValue on a
            // cancellable callback also cancels the rest of the method.
            cir.setReturnValue(state);
        }
    }
}
