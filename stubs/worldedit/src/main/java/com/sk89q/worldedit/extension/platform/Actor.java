package com.sk89q.worldedit.extension.platform;

import com.sk89q.worldedit.world.World;

/**
 * Stand-in for WorldEdit's player.
 */
public interface Actor {
    World getWorld();
}
