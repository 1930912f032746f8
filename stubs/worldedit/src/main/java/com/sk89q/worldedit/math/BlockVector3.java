package com.sk89q.worldedit.math;

/**
 * Stand-in for WorldEdit's block position.
 */
public record BlockVector3(int x, int y, int z) {
    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }
}
