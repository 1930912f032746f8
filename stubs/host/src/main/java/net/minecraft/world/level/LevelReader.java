package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the game's read access to a level's blocks.
 */
public interface LevelReader {
    BlockState getBlockState(BlockPos pos);
}
