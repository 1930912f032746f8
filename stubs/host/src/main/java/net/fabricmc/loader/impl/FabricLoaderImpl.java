package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Stand-in for Fabric Loader: reads every fabric.mod.json on the class path, lists the mixin
 * configs and runs the main entrypoints. The game directory is the working directory.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    public static final String MINECRAFT_VERSION = "1.21.11";

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private record Mod(String id, String version, JsonObject json) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }

    private FabricLoaderImpl() {
        mods.put("minecraft", new Mod("minecraft", MINECRAFT_VERSION, new JsonObject()));
    }

    public void discoverMods() throws Exception {
        for (URL url : Collections.list(FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String id = json.get("id").getAsString();
                mods.put(id, new Mod(id, json.get("version").getAsString(), json));
            }
        }
    }

    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonArray mixins = mod.json.has("mixins") ? mod.json.getAsJsonArray("mixins") : new JsonArray();
            for (JsonElement entry : mixins) {
                // Object entries give only their config name, and any environment field is
                // ignored, so every listed config is returned; Fabric Loader skips configs meant
                // for another side.
                configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        return configs;
    }

    public void initializeMods() throws Exception {
        List<ModInitializer> initializers = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonObject entrypoints = mod.json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                // Each entry must name a class with a public no-argument constructor; Fabric
                // Loader's default adapter also accepts Class::member references, which fail here
                // as unknown class names.
                initializers.add((ModInitializer) Class.forName(className).getDeclaredConstructor().newInstance());
            }
        }
        for (ModInitializer initializer : initializers) {
            initializer.onInitialize();
        }
    }

    @Override
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    @Override
    public boolean isModLoaded(String id) {
        // Knows only minecraft and the mods found on the class path; Fabric Loader also reports
        // built-in mods such as java and fabricloader.
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
