package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Stand-in for the game's item type with its stack size.
 */
public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
