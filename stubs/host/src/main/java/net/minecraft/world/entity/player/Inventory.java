package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for the game's player inventory: 36 main slots (0 to 8 the hotbar), four armour slots
 * and the offhand, 41 in all.
 */
public class Inventory {
    private static final int MAIN_SLOTS = 36;
    private final ItemStack[] items = new ItemStack[41];

    public Inventory() {
        clearContent();
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Fills stacks of the same item in the main slots first, then empty main slots, taking from
     * the given stack what it places. True when all of it was placed.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SLOTS && !stack.isEmpty(); slot++) {
            ItemStack existing = items[slot];
            if (!existing.isEmpty() && existing.getItem() == stack.getItem()) {
                moveInto(existing, stack);
            }
        }
        for (int slot = 0; slot < MAIN_SLOTS && !stack.isEmpty(); slot++) {
            if (items[slot].isEmpty()) {
                items[slot] = new ItemStack(stack.getItem(), 0);
                moveInto(items[slot], stack);
            }
        }
        return stack.isEmpty();
    }

    private static void moveInto(ItemStack target, ItemStack source) {
        int moved = Math.min(source.getCount(), target.getMaxStackSize() - target.getCount());
        target.setCount(target.getCount() + moved);
        source.setCount(source.getCount() - moved);
    }

    /**
     * The game marks the inventory for saving; the stand-in saves no inventories.
     */
    public void setChanged() {
    }
}
