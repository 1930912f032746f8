package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Stand-in for the game's blocks: the few that portals touch.
 */
public final class Blocks {
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, "air", new Block());
    public static final Block STONE = Registry.register(BuiltInRegistries.BLOCK, "stone", new Block());
    public static final Block OBSIDIAN = Registry.register(BuiltInRegistries.BLOCK, "obsidian", new Block());
    /**
     * Unlike the game's fire, these have no properties and never turn to air.
     */
    public static final Block FIRE = Registry.register(BuiltInRegistries.BLOCK, "fire", new Block());
    public static final Block SOUL_FIRE = Registry.register(BuiltInRegistries.BLOCK, "soul_fire", new Block());
    public static final Block NETHER_PORTAL = Registry.register(BuiltInRegistries.BLOCK, "nether_portal", new NetherPortalBlock());

    private Blocks() {
    }

    public static void bootstrap() {
    }
}
