/*
 * Stores per-dimension gamerule values as strings in JSON and applies them to the server's levels.
 * load reads the file into a dimension-to-rule-to-value map and skips malformed entries; set and
 * remove edit that map and save it at once. applyAll resolves each configured dimension to a level
 * and hands it to applyToLevel. applyToLevel looks up each rule in the registry, sets it through
 * the rule's own deserializer, and counts the applied and skipped entries into an ApplySummary.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRule;

public final class DimensionGameRuleManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Maps a dimension id to rule ids and their value text; keys are kept exactly as written, not
     * normalized.
     */
    private final Map<String, Map<String, String>> configured = new LinkedHashMap<>();

    public boolean load() {
        // The map is cleared up front, so a failed or rejected load leaves no rules configured
        // rather than the previous ones.
        configured.clear();

        try {
            Files.createDirectories(ConfigPaths.DIMENSION_GAMERULES.getParent());
            if (!Files.exists(ConfigPaths.DIMENSION_GAMERULES)) {
                save();
                return true;
            }

            String json = Files.readString(ConfigPaths.DIMENSION_GAMERULES, StandardCharsets.UTF_8);
            // A blank file is rewritten from the current map, which is empty at this point.
            if (json.isBlank()) {
                save();
                return true;
            }

            JsonElement rootElement = JsonParser.parseString(json);
            if (!rootElement.isJsonObject()) {
                LobbySystemsMod.LOGGER.error("dimension/gamerules.json root must be a JSON object");
                return false;
            }

            for (Map.Entry<String, JsonElement> dimensionEntry : rootElement.getAsJsonObject().entrySet()) {
                if (!dimensionEntry.getValue().isJsonObject()) {
                    LobbySystemsMod.LOGGER.warn("Ignoring gamerule config for '{}': expected an object", dimensionEntry.getKey());
                    continue;
                }

                Map<String, String> rules = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> ruleEntry : dimensionEntry.getValue().getAsJsonObject().entrySet()) {
                    JsonElement value = ruleEntry.getValue();
                    if (!value.isJsonPrimitive()) {
                        LobbySystemsMod.LOGGER.warn("Ignoring gamerule '{} / {}': value must be boolean, number, or string", dimensionEntry.getKey(), ruleEntry.getKey());
                        continue;
                    }
                    // getAsString turns true into "true" and 5 into "5", so every value is stored
                    // as text.
                    rules.put(ruleEntry.getKey(), value.getAsString());
                }
                configured.put(dimensionEntry.getKey(), rules);
            }
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to load {}", ConfigPaths.DIMENSION_GAMERULES, e);
            return false;
        }
    }

    /**
     * Dimensions and rules are written sorted by key; only IOException is caught here.
     */
    public boolean save() {
        try {
            Files.createDirectories(ConfigPaths.DIMENSION_GAMERULES.getParent());
            JsonObject root = new JsonObject();
            configured.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(dimensionEntry -> {
                JsonObject rules = new JsonObject();
                dimensionEntry.getValue().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(ruleEntry -> {
                    String value = ruleEntry.getValue();
                    // Text is turned back into JSON types: "TRUE" or "false" become booleans, "12"
                    // becomes a number, and "2.5" or "abc" stay strings.
                    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                        rules.addProperty(ruleEntry.getKey(), Boolean.parseBoolean(value));
                    } else {
                        try {
                            rules.addProperty(ruleEntry.getKey(), Integer.parseInt(value));
                        } catch (NumberFormatException ignored) {
                            rules.addProperty(ruleEntry.getKey(), value);
                        }
                    }
                });
                root.add(dimensionEntry.getKey(), rules);
            });

            Files.writeString(ConfigPaths.DIMENSION_GAMERULES, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LobbySystemsMod.LOGGER.error("Failed to save {}", ConfigPaths.DIMENSION_GAMERULES, e);
            return false;
        }
    }

    /**
     * Returns nested immutable copies, so callers cannot change the configured rules.
     */
    public Map<String, Map<String, String>> all() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        configured.forEach((dimension, rules) -> copy.put(dimension, Map.copyOf(rules)));
        return Map.copyOf(copy);
    }

    public boolean set(String dimensionId, String ruleId, String serializedValue) {
        // Nothing checks that the dimension or rule exists or that the value parses; that happens
        // only when the rules are applied.
        configured.computeIfAbsent(dimensionId, ignored -> new LinkedHashMap<>()).put(ruleId, serializedValue);
        return save();
    }

    public boolean remove(String dimensionId, String ruleId) {
        Map<String, String> rules = configured.get(dimensionId);
        if (rules == null || rules.remove(ruleId) == null) return false;
        // An emptied dimension is dropped so that save writes no empty object.
        if (rules.isEmpty()) configured.remove(dimensionId);
        return save();
    }

    public ApplySummary applyAll(MinecraftServer server) {
        int dimensions = 0;
        int applied = 0;
        int skipped = 0;

        for (Map.Entry<String, Map<String, String>> dimensionEntry : configured.entrySet()) {
            ServerLevel level = LobbySystemsMod.findLevelForManager(server, dimensionEntry.getKey());
            // An unresolved dimension counts all its rules as skipped and is not counted as a
            // dimension. Example: A with 2 rules, resolved, one of them invalid, plus B with 3
            // rules, unresolved, gives (1, 1, 4).
            if (level == null) {
                skipped += dimensionEntry.getValue().size();
                continue;
            }

            dimensions++;
            ApplySummary summary = applyToLevel(level);
            applied += summary.applied();
            skipped += summary.skipped();
        }

        return new ApplySummary(dimensions, applied, skipped);
    }

    public ApplySummary applyToLevel(ServerLevel level) {
        // The lookup uses the exact identifier string, so config keys must match it. A level with
        // no rules still counts as one dimension with nothing applied.
        Map<String, String> rules = configured.get(level.dimension().identifier().toString());
        if (rules == null || rules.isEmpty()) return new ApplySummary(1, 0, 0);

        int applied = 0;
        int skipped = 0;
        for (Map.Entry<String, String> entry : rules.entrySet()) {
            GameRule<?> rule = findRule(entry.getKey());
            // Rules missing from the registry, or disabled for the level's enabled features, are
            // skipped.
            if (rule == null || !rule.isEnabled(level.enabledFeatures())) {
                LobbySystemsMod.LOGGER.warn("Skipping configured gamerule '{}' for '{}': rule unavailable", entry.getKey(), level.dimension().identifier());
                skipped++;
                continue;
            }

            if (applySerialized(level, rule, entry.getValue())) {
                applied++;
            } else {
                LobbySystemsMod.LOGGER.warn("Skipping configured gamerule '{}'='{}' for '{}': invalid value", entry.getKey(), entry.getValue(), level.dimension().identifier());
                skipped++;
            }
        }
        return new ApplySummary(1, applied, skipped);
    }

    public static GameRule<?> findRule(String rawId) {
        // An id without a namespace gets "minecraft:" added, e.g. "foo" becomes "minecraft:foo". A
        // rule also matches when its id() equals the raw input, and the registry is scanned in
        // order.
        String normalized = rawId.contains(":") ? rawId : "minecraft:" + rawId;
        for (GameRule<?> rule : BuiltInRegistries.GAME_RULE) {
            if (rule.getIdentifierWithFallback().toString().equals(normalized)
                    || rule.id().equals(rawId)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Passes the wildcard rule to a generic helper so the decoded value and the rule share one
     * type T.
     */
    public static boolean applySerialized(ServerLevel level, GameRule<?> rawRule, String serializedValue) {
        return applySerializedTyped(level, rawRule, serializedValue);
    }

    private static <T> boolean applySerializedTyped(ServerLevel level, GameRule<T> rule, String serializedValue) {
        // A value the rule cannot decode gives an empty result and leaves the level's rule
        // untouched.
        Optional<T> result = rule.deserialize(serializedValue).result();
        if (result.isEmpty()) return false;
        level.getGameRules().set(rule, result.get(), level.getServer());
        return true;
    }

    /**
     * Sets the rule's default value on this level only; the configured map is not changed.
     */
    public static <T> void resetToDefault(ServerLevel level, GameRule<T> rule) {
        level.getGameRules().set(rule, rule.defaultValue(), level.getServer());
    }

    /**
     * dimensions counts the levels processed, while applied and skipped count single rule entries.
     */
    public record ApplySummary(int dimensions, int applied, int skipped) {
    }
}
