package id.renvetia.lobbysystems.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each level its own game rules by rerouting {@code getGameRules()} to a
 * per-level holder.
 *
 * <p>The dimension rules are copied lazily from the server rules on first read.</p>
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelGameRulesMixin {

    @Unique
    private GameRules lobbySystems$dimensionGameRules;

    /**
     * At HEAD and cancellable, so when a per-level copy exists it is returned and the vanilla body
     * never runs.
     */
    @Inject(method = "getGameRules", at = @At("HEAD"), cancellable = true)
    private void lobbySystems$getDimensionGameRules(CallbackInfoReturnable<GameRules> cir) {
        if (this.lobbySystems$dimensionGameRules == null) {
            ServerLevel self = (ServerLevel) (Object) this;
            MinecraftServer server = self.getServer();
            if (server != null) {
                // The copy is taken once, so later changes to the server rules do not reach this
                // level.
                this.lobbySystems$dimensionGameRules = server.getGameRules().copy(self.enabledFeatures());
            }
        }
        // With no server yet, the field stays null and vanilla rules are returned; the copy is
        // tried again on the next call.
        if (this.lobbySystems$dimensionGameRules != null) {
            cir.setReturnValue(this.lobbySystems$dimensionGameRules);
        }
    }
}
