/*
 * Holds back chat and most commands on a player's connection until LobbySystemsMod.isAuthenticated
 * returns true for that player. Both handlers run at the head of the vanilla packet handlers. They
 * send the player a red system message and cancel the packet. Commands whose first word is in the
 * allow-list still pass, so the rules, register and login dialogs keep working before
 * authentication.
 */
package id.renvetia.lobbysystems.mixin;

import id.renvetia.lobbysystems.LobbySystemsMod;

import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Until a player is authenticated, chat is refused and so is every command but the ones the
 * auth dialogs run.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * These names are compared with the lowercased first word of the command, so /LOGIN or /Login
     * also pass.
     */
    @Unique
    private static final Set<String> lobbySystems$AUTH_COMMANDS = Set.of("login", "register", "lobbyauth");

    /**
     * Shadows the connection's player, which is used both for the authentication check and to
     * receive the refusal message.
     */
    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleChat", at = @At("HEAD"), cancellable = true)
    private void lobbySystems$refuseChat(ServerboundChatPacket packet, CallbackInfo ci) {
        if (!LobbySystemsMod.isAuthenticated(this.player)) {
            this.player.sendSystemMessage(Component.literal("§cYou must log in before you can chat."));
            ci.cancel();
        }
    }

    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void lobbySystems$refuseCommand(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        // Trims and keeps the text before the first space, so "register secret1 secret1" yields
        // "register". A command with no space yields the whole string, lowercased.
        String name = packet.command().trim().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // An authenticated player passes before the name is even checked, so the allow-list only
        // matters while unauthenticated.
        if (!LobbySystemsMod.isAuthenticated(this.player) && !lobbySystems$AUTH_COMMANDS.contains(name)) {
            this.player.sendSystemMessage(Component.literal("§cYou must log in before you can use commands."));
            ci.cancel();
        }
    }
}
