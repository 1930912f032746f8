package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Stand-in for the game's built-in registries, filled on first use.
 */
public final class BuiltInRegistries {
    public static final Registry<GameRule<?>> GAME_RULE = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        // The registries stay open after filling, unlike the game's, which are frozen once
        // bootstrapped.
        GameRules.bootstrap();
        Items.bootstrap();
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
