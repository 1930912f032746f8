package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

/**
 * Stand-in for the server's registry access, which lends its registries to serialization.
 */
public final class RegistryAccess {
    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
        return new RegistryOps<>(ops);
    }
}
