package com.sk89q.worldedit.fabric;

import com.sk89q.worldedit.world.World;

import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for WorldEdit's Fabric level.
 */
public record FabricWorld(ServerLevel level) implements World {
}
