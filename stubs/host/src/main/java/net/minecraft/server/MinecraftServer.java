package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Stand-in for the game's server: its levels, players, commands and game rules. Everything a
 * client or the console receives is printed to standard output, colour codes stripped.
 */
public abstract class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private Commands commands;
    private volatile boolean running = true;

    /**
     * Prints each line of the text with the prefix.
     */
    public static synchronized void print(String prefix, String text) {
        for (String line : text.replaceAll("§.", "").split("\n", -1)) {
            System.out.println(prefix + line);
        }
        System.out.flush();
    }

    /**
     * Builds the commands, then creates the three levels, each announced to the level load event.
     */
    protected void createLevels() {
        commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {
        });
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new BlockPos(0, 64, 0)));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new BlockPos(8, 70, -4)));
        levels.put(Level.END, new ServerLevel(this, Level.END, new BlockPos(100, 49, 0)));
        for (ServerLevel level : levels.values()) {
            ServerLevelEvents.LOAD.invoker().onLevelLoad(this, level);
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /**
     * Online mode, as a dedicated server runs by default.
     */
    public boolean usesAuthentication() {
        return true;
    }

    /**
     * The console: permission level 4, in the overworld.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(message -> print("", message.getString()), overworld(), 4, null, this);
    }

    /**
     * Hands each closed connection to its play listener, as the game does once per tick.
     */
    public void handleDisconnections() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (!player.connection.isConnected()) {
                player.connection.onDisconnect(player.connection.getConnection().getDisconnectionDetails());
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    /**
     * Closes every player's connection with the game's reason.
     */
    protected void disconnectAll() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.connection.disconnect(Component.literal("Server closed"));
        }
        handleDisconnections();
    }
}
