package net.minecraft.commands;

/**
 * Stand-in for the registry context handed to command registration; the mod does not use it.
 */
public interface CommandBuildContext {
}
