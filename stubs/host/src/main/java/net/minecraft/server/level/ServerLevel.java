/*
 * Unlike the game's level, each getChunk call builds a new chunk instead of returning the loaded
 * one, and enabled features are always the vanilla set.
 */
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;

/**
 * Stand-in for the game's server level. As in the game, its game rules are the server's.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final LevelData.RespawnData respawnData;
    private final Set<LevelChunk> loadedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, BlockPos spawn) {
        super(dimension);
        this.server = server;
        this.respawnData = new LevelData.RespawnData(spawn, 0.0F, 0.0F);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlags.VANILLA_SET;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    /**
     * Loads the chunk at chunk coordinates x and z, and keeps it loaded.
     */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = new LevelChunk(x, z);
        loadedChunks.add(chunk);
        return chunk;
    }
}
