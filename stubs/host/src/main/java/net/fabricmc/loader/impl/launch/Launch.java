package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Stand-in for Fabric Loader's launcher: the Java agent that weaves mixins into game classes as
 * they load, and the start of the server. Run as
 * {@code java -javaagent:host.jar -cp ... net.fabricmc.loader.impl.launch.Launch}.
 */
public final class Launch {
    private Launch() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (MixinServiceStandIn.transformer == null || name == null || !name.startsWith("net/minecraft/")) {
                    return null;
                }
                String className = name.replace('/', '.');
                try {
                    return MixinServiceStandIn.transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable e) {
                    // The JVM ignores a transformer's exception and loads the class unwoven, so a
                    // failed mixin stops the process here instead.
                    System.out.println("Mixin apply failed for " + className);
                    e.printStackTrace(System.out);
                    System.out.flush();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.discoverMods();

        MixinBootstrap.init();
        for (String config : loader.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        if (MixinServiceStandIn.transformer == null) {
            throw new IllegalStateException("Mixin transformer was not created; start with -javaagent:host.jar");
        }
        // Loading the first game class makes Mixin select its configs; then every target is
        // loaded, so a mixin that misses its target fails the start.
        ClassLoader classLoader = Launch.class.getClassLoader();
        Class.forName("net.minecraft.server.MinecraftServer", false, classLoader);
        for (Config config : Mixins.getConfigs()) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target, false, classLoader);
            }
        }

        loader.initializeMods();
        Class.forName("net.minecraft.server.dedicated.DedicatedServer").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
