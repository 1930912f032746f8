package com.sk89q.worldedit.fabric;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.world.World;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for WorldEdit's Fabric player.
 */
public final class FabricPlayer implements Actor {
    private final ServerPlayer player;

    FabricPlayer(ServerPlayer player) {
        this.player = player;
    }

    public UUID getUniqueId() {
        return player.getUUID();
    }

    @Override
    public World getWorld() {
        return new FabricWorld(player.level());
    }
}
