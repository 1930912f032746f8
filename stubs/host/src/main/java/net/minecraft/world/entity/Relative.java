package net.minecraft.world.entity;

/**
 * Stand-in for the game's relative teleport components.
 */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
