/*
 * Keeps online players in memory, each player's dimension, position and rotation in a JSON file
 * per UUID, and operators as a JSON array of lower-cased names. The game instead writes NBT .dat
 * player files with far more data, and its ops.json holds objects with UUID, name and level.
 */
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's player list. As the game's player data does, it keeps each player's
 * level, position and facing in {@code world/playerdata/<uuid>.json} when they leave, and the
 * operators in {@code ops.json}.
 */
public class PlayerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PLAYER_DATA = Path.of("world", "playerdata");
    private static final Path OPS = Path.of("ops.json");

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<String> ops = new TreeSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        try {
            if (Files.exists(OPS)) {
                JsonParser.parseString(Files.readString(OPS)).getAsJsonArray().forEach(name -> ops.add(name.getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads the player's saved data, sets its level, sends the client its first world, and then
     * the player is in the game.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ResourceKey<Level> savedDimension = load(player);
        ServerLevel level = savedDimension == null ? null : server.getLevel(savedDimension);
        if (level == null) {
            level = server.overworld();
        }
        player.setServerLevel(level);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        MinecraftServer.print("[" + player.getGameProfile().name() + "] ", String.format(Locale.ROOT, "joined %s at %.2f %.2f %.2f",
                player.level().dimension().identifier(), player.getX(), player.getY(), player.getZ()));
        players.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {
        }, server);
    }

    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void broadcastSystemMessage(Component message) {
        MinecraftServer.print("", message.getString());
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message);
        }
    }

    /**
     * Operators are matched by lower-cased name only, while the game checks the profile's UUID. No
     * permission level is stored, so ServerPlayer gives every operator level 4.
     */
    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * False when the name already was an operator.
     */
    public boolean op(String name) {
        if (!ops.add(name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        JsonArray names = new JsonArray();
        ops.forEach(names::add);
        write(OPS, GSON.toJson(names));
        return true;
    }

    private ResourceKey<Level> load(ServerPlayer player) {
        Path file = PLAYER_DATA.resolve(player.getUUID() + ".json");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonArray pos = data.getAsJsonArray("Pos");
            JsonArray rotation = data.getAsJsonArray("Rotation");
            player.snapTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(),
                    rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat());
            return ResourceKey.create(Registries.DIMENSION, Identifier.parse(data.get("Dimension").getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save(ServerPlayer player) {
        JsonObject data = new JsonObject();
        data.addProperty("Dimension", player.level().dimension().identifier().toString());
        JsonArray pos = new JsonArray();
        pos.add(player.getX());
        pos.add(player.getY());
        pos.add(player.getZ());
        data.add("Pos", pos);
        JsonArray rotation = new JsonArray();
        rotation.add(player.getYRot());
        rotation.add(player.getXRot());
        data.add("Rotation", rotation);
        write(PLAYER_DATA.resolve(player.getUUID() + ".json"), GSON.toJson(data));
    }

    private static void write(Path file, String text) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
