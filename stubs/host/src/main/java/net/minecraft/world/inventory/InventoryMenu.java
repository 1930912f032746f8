package net.minecraft.world.inventory;

/**
 * Stand-in for the player's inventory screen; the console client reads the inventory itself
 * with {@code @show}, so there are no slot changes to send.
 */
public class InventoryMenu {
    public void broadcastChanges() {
    }
}
