package com.sk89q.worldedit.world;

/**
 * Stand-in for WorldEdit's view of a level.
 */
public interface World {
}
