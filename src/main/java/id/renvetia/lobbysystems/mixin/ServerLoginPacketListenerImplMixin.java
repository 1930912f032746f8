package id.renvetia.lobbysystems.mixin;

import id.renvetia.lobbysystems.AuthManager;
import id.renvetia.lobbysystems.LobbySystemsMod;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hybrid online mode: a name that is not a premium account logs in as an offline-mode player
 * and is marked for the local login; premium and unknown names keep the server's online-mode
 * login.
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginPacketListenerImplMixin {
    @Shadow
    private String requestedUsername;

    @Redirect(method = "handleHello", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;usesAuthentication()Z"))
    private boolean lobbySystems$routeLogin(MinecraftServer server) {
        if (LobbySystemsMod.resolveLoginRoute(this.requestedUsername) == AuthManager.LoginRoute.LOCAL) {
            LobbySystemsMod.markLocalLogin(this.requestedUsername);
            return false;
        }
        return server.usesAuthentication();
    }
}
