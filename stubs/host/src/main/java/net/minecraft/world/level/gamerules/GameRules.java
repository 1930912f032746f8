package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/**
 * Stand-in for the game's game rule values, with a few of the game's rules; one of them needs an
 * experimental feature that the levels do not enable.
 */
public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keep_inventory", false);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", true);
    public static final GameRule<Boolean> PVP = bool("pvp", true);
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fall_damage", true);
    public static final GameRule<Boolean> FIRE_DAMAGE = bool("fire_damage", true);
    public static final GameRule<Boolean> DROWNING_DAMAGE = bool("drowning_damage", true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = bool("natural_health_regeneration", true);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = bool("show_death_messages", true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", true);
    public static final GameRule<Boolean> ADVANCE_TIME = bool("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool("advance_weather", true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = bool("immediate_respawn", false);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("random_tick_speed", 3, FeatureFlags.VANILLA_SET);
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = integer("max_entity_cramming", 24, FeatureFlags.VANILLA_SET);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = integer("players_sleeping_percentage", 100, FeatureFlags.VANILLA_SET);
    public static final GameRule<Integer> RESPAWN_RADIUS = integer("respawn_radius", 10, FeatureFlags.VANILLA_SET);
    public static final GameRule<Integer> MAX_MINECART_SPEED = integer("max_minecart_speed", 8, FeatureFlags.MINECART_IMPROVEMENTS);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    private static GameRule<Boolean> bool(String id, boolean defaultValue) {
        return Registry.register(BuiltInRegistries.GAME_RULE, id,
                new GameRule<>(id, Boolean.class, defaultValue, BoolArgumentType.bool(), FeatureFlags.VANILLA_SET));
    }

    private static GameRule<Integer> integer(String id, int defaultValue, FeatureFlagSet features) {
        return Registry.register(BuiltInRegistries.GAME_RULE, id,
                new GameRule<>(id, Integer.class, defaultValue, IntegerArgumentType.integer(0), features));
    }

    public static void bootstrap() {
    }

    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : rule.valueClass().cast(value);
    }

    /**
     * The game tells the server's players of the change; the console clients keep no copy of the
     * rules, so there is no one to tell here.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }

    /**
     * Values of the rules that the given features enable.
     */
    public GameRules copy(FeatureFlagSet enabledFeatures) {
        GameRules copy = new GameRules();
        values.forEach((rule, value) -> {
            if (rule.isEnabled(enabledFeatures)) {
                copy.values.put(rule, value);
            }
        });
        return copy;
    }
}
