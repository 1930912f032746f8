/*
 * Runs the server from main with its own loop of 50 ms ticks that only takes console lines, closes
 * finished connections and fires END_SERVER_TICK. Unlike the game's server, it fires no
 * START_SERVER_TICK, runs no world tick, and does not run extra ticks to catch up after a tick
 * overran.
 */
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for the dedicated server and its clients. It ticks 20 times a second and runs each
 * console line on the server thread:
 * <ul>
 * <li>a line without {@code @} is a console command (permission level 4);</li>
 * <li>{@code @join NAME} and {@code @leave NAME}: a client logs in or leaves;</li>
 * <li>{@code @NAME TEXT}: the player chats, or runs a command when TEXT starts with {@code /};</li>
 * <li>{@code @move NAME X Y Z [YAW PITCH]}: client movement;</li>
 * <li>{@code @wait TICKS}: the next lines wait that many ticks;</li>
 * <li>{@code @suggest NAME PARTIAL}: tab completion of a partly typed command;</li>
 * <li>{@code @show NAME}: what the client sees: level, position, game mode, inventory.</li>
 * </ul>
 */
public final class DedicatedServer extends MinecraftServer {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private int waitTicks;

    public static void main(String[] args) throws InterruptedException {
        new DedicatedServer().run();
    }

    private void run() throws InterruptedException {
        long started = System.nanoTime();
        createLevels();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        print("", String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The console closed.
            }
            // End of console input or a read error stops the server here, while the game's console
            // handler only stops reading.
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();

        while (isRunning()) {
            long tickStart = System.currentTimeMillis();
            runConsoleLines();
            if (!isRunning()) {
                break;
            }
            handleDisconnections();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - tickStart)));
        }
        print("", "Stopping server");
        disconnectAll();
        System.exit(0);
    }

    private void runConsoleLines() {
        if (waitTicks > 0 && --waitTicks > 0) {
            return;
        }
        for (String line = lines.poll(); line != null; line = waitTicks > 0 || !isRunning() ? null : lines.poll()) {
            try {
                handleLine(line.stripLeading());
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
            handleDisconnections();
        }
    }

    /**
     * Only the partial command of {@code @suggest} keeps its trailing spaces.
     */
    private void handleLine(String line) {
        if (line.isBlank()) {
            return;
        }
        if (!line.startsWith("@")) {
            getCommands().performPrefixedCommand(createCommandSourceStack(), line.trim());
            return;
        }
        String[] words = line.substring(1).split(" ", 3);
        String verb = words[0];
        if (verb.equals("wait")) {
            waitTicks = Integer.parseInt(words[1]);
            return;
        }
        if (verb.equals("join")) {
            String name = words[1];
            new ServerLoginPacketListenerImpl(this, new Connection()).handleHello(
                    new ServerboundHelloPacket(name, UUIDUtil.createOfflineProfile(name).id()));
            return;
        }
        boolean clientVerb = verb.equals("leave") || verb.equals("move") || verb.equals("suggest") || verb.equals("show");
        String name = clientVerb ? words[1] : verb;
        ServerPlayer player = getPlayerList().getPlayerByName(name);
        if (player == null) {
            print("", "No player named " + name + " is online");
            return;
        }
        String partial = words.length > 2 ? words[2] : "";
        String rest = clientVerb ? partial.trim() : line.substring(1 + verb.length()).trim();
        switch (clientVerb ? verb : "chat") {
            case "leave" -> player.connection.getConnection().disconnect(Component.literal("Disconnected"));
            case "move" -> {
                String[] numbers = rest.split(" ");
                float yaw = numbers.length > 3 ? Float.parseFloat(numbers[3]) : player.getYRot();
                float pitch = numbers.length > 4 ? Float.parseFloat(numbers[4]) : player.getXRot();
                player.connection.handleMovePlayer(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]),
                        Double.parseDouble(numbers[2]), yaw, pitch);
            }
            case "suggest" -> print("[" + name + "] ", "suggestions: " + String.join(", ",
                    getCommands().getDispatcher().getCompletionSuggestions(partial.startsWith("/") ? partial.substring(1) : partial,
                            player.createCommandSourceStack())));
            case "show" -> show(player);
            default -> {
                if (rest.startsWith("/")) {
                    player.connection.handleChatCommand(new ServerboundChatCommandPacket(rest.substring(1)));
                } else {
                    player.connection.handleChat(new ServerboundChatPacket(rest));
                }
            }
        }
    }

    private static void show(ServerPlayer player) {
        String prefix = "[" + player.getGameProfile().name() + "] ";
        print(prefix, String.format(Locale.ROOT, "in %s at %.2f %.2f %.2f facing %.1f %.1f, %s",
                player.level().dimension().identifier(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.gameMode.getGameModeForPlayer().getName()));
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                print(prefix, "slot " + slot + ": " + stack);
            }
        }
    }
}
