package net.minecraft.util;

/**
 * Stand-in for the game's random source; no stand-in block draws from it.
 */
public interface RandomSource {
    static RandomSource create() {
        return new RandomSource() {
        };
    }
}
