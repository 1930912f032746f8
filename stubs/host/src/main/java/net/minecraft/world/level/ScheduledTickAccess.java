package net.minecraft.world.level;

/**
 * Stand-in for the game's scheduled block ticks; no stand-in block schedules any.
 */
public interface ScheduledTickAccess {
}
