package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/**
 * Stand-in for Fabric Loader's mixin service bootstrap.
 */
public final class MixinBootstrapStandIn implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Lobby Systems stand-in host";
    }

    @Override
    public String getServiceClassName() {
        return MixinServiceStandIn.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
