package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for the game's level data; only the respawn point is used.
 */
public interface LevelData {
    record RespawnData(BlockPos pos, float yaw, float pitch) {
    }
}
