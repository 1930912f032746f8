package id.renvetia.lobbysystems.mixin;

import id.renvetia.lobbysystems.LobbySystemsMod;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places a joining player in the lobby once the saved data has loaded and its level is set,
 * before the client is sent its first world.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    @Inject(method = "placeNewPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;setServerLevel(Lnet/minecraft/server/level/ServerLevel;)V",
            shift = At.Shift.AFTER))
    private void lobbySystems$placeInLobby(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
        LobbySystemsMod.preparePlayerForInitialLogin(player);
    }
}
