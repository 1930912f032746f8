package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Stand-in for the game's items: a dozen of them.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item OBSIDIAN = register("obsidian", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);
    public static final Item TORCH = register("torch", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", 1);
    public static final Item SHIELD = register("shield", 1);

    private Items() {
    }

    /**
     * Only plain Items with a stack size; the game's stone, obsidian, planks and torch are
     * BlockItems.
     */
    private static Item register(String id, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(maxStackSize));
    }

    public static void bootstrap() {
    }
}
