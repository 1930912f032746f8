package net.minecraft.world.flag;

/**
 * Stand-in for the game's feature flags: levels run with the vanilla set only.
 */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("vanilla");
    public static final FeatureFlagSet MINECART_IMPROVEMENTS = FeatureFlagSet.of("vanilla", "minecart_improvements");

    private FeatureFlags() {
    }
}
