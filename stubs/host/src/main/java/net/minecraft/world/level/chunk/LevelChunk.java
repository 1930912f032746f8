package net.minecraft.world.level.chunk;

/**
 * Stand-in for a loaded chunk; the level keeps the ones it has loaded.
 */
public record LevelChunk(int x, int z) {
}
