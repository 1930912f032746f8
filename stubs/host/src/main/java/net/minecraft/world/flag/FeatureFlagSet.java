package net.minecraft.world.flag;

import java.util.Set;

/**
 * Stand-in for the game's set of enabled feature flags.
 */
public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }
}
