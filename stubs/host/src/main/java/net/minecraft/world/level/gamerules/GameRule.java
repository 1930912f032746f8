package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Stand-in for the game's game rule: a registered id, a value type with its default, and the
 * feature flags it needs. Values are read from text with the rule's command argument type.
 */
public final class GameRule<T> {
    private final String id;
    private final Class<T> valueClass;
    private final T defaultValue;
    private final ArgumentType<T> argument;
    private final FeatureFlagSet requiredFeatures;

    GameRule(String id, Class<T> valueClass, T defaultValue, ArgumentType<T> argument, FeatureFlagSet requiredFeatures) {
        this.id = id;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
        this.argument = argument;
        this.requiredFeatures = requiredFeatures;
    }

    public String id() {
        return id;
    }

    public Identifier getIdentifierWithFallback() {
        Identifier key = BuiltInRegistries.GAME_RULE.getKey(this);
        return key != null ? key : Identifier.withDefaultNamespace(id);
    }

    public boolean isEnabled(FeatureFlagSet enabledFeatures) {
        return requiredFeatures.isSubsetOf(enabledFeatures);
    }

    public Class<T> valueClass() {
        return valueClass;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public String serialize(T value) {
        return String.valueOf(value);
    }

    public DataResult<T> deserialize(String text) {
        try {
            StringReader reader = new StringReader(text);
            T value = argument.parse(reader);
            if (reader.canRead()) {
                return DataResult.error(() -> "Trailing data in game rule value: " + text);
            }
            return DataResult.success(value);
        } catch (CommandSyntaxException e) {
            return DataResult.error(e::getMessage);
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
