package com.sk89q.worldedit.fabric;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for WorldEdit's conversions from Fabric types.
 */
public final class FabricAdapter {
    private FabricAdapter() {
    }

    public static FabricPlayer adaptPlayer(ServerPlayer player) {
        return new FabricPlayer(player);
    }
}
