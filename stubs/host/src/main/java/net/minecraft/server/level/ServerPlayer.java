package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's server-side player. What it receives is printed to the console as
 * {@code [NAME] text}.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;

    /**
     * A new player stands on the level's spawn, centred on its block.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(level);
        snapTo(level.getRespawnData().pos().getX() + 0.5, level.getRespawnData().pos().getY(),
                level.getRespawnData().pos().getZ() + 0.5, level.getRespawnData().yaw(), level.getRespawnData().pitch());
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
        this.gameMode.setLevel(level);
    }

    /**
     * Moves the player to the target level and position; null when the player has left.
     */
    public ServerPlayer teleport(TeleportTransition transition) {
        if (connection == null || !connection.isConnected()) {
            return null;
        }
        if (transition.newLevel() != level()) {
            setServerLevel(transition.newLevel());
        }
        Vec3 position = transition.position();
        snapTo(position.x(), position.y(), position.z(), transition.yRot(), transition.xRot());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public void sendSystemMessage(Component message) {
        MinecraftServer.print("[" + getGameProfile().name() + "] ", message.getString());
    }

    /**
     * The stand-in has no open containers beyond the inventory, so there is nothing to close.
     */
    public void closeContainer() {
    }

    /**
     * Throws the stack out into the level in front of the player.
     */
    public void drop(ItemStack stack, boolean throwRandomly) {
        MinecraftServer.print("[" + getGameProfile().name() + "] ", "dropped " + stack.copy());
        stack.setCount(0);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, level(), server.getPlayerList().isOp(getGameProfile().name()) ? 4 : 0,
                this, server);
    }
}
