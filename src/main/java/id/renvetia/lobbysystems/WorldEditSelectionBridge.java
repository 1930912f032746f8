/*
 * Reads a player's WorldEdit selection box through reflection alone. readSelection first turns the
 * player into a WorldEdit actor. It then gets that actor's session from the singleton's session
 * manager, asks the session for the selection in the actor's world, and copies the selection's
 * minimum and maximum block coordinates into a plain Selection record. The invokeCompatible
 * helpers find single-argument public methods by name and by whether the parameter accepts the
 * argument's runtime class. A lookup miss surfaces as NoSuchMethodException, and adaptPlayer
 * relies on that exception to fall back to other method names.
 */
package id.renvetia.lobbysystems;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional WorldEdit bridge, accessed via reflection so WorldEdit is not a
 * hard dependency.
 */
public final class WorldEditSelectionBridge {
    private WorldEditSelectionBridge() {}

    public static boolean isAvailable() {
        return FabricLoader.getInstance().isModLoaded("worldedit");
    }

    public static Selection readSelection(ServerPlayer player) throws Exception {
        // Checked before any Class.forName call, so a missing mod produces this readable message
        // instead of a ClassNotFoundException.
        if (!isAvailable()) throw new IllegalStateException("WorldEdit tidak terpasang. Install WorldEdit untuk memakai selection //wand.");
        Class<?> adapterClass = Class.forName("com.sk89q.worldedit.fabric.FabricAdapter");
        Object actor = adaptPlayer(adapterClass, player);
        if (actor == null) throw new IllegalStateException("FabricAdapter tidak dapat mengadaptasi player.");

        Class<?> worldEditClass = Class.forName("com.sk89q.worldedit.WorldEdit");
        Object worldEdit = worldEditClass.getMethod("getInstance").invoke(null);
        Object sessionManager = worldEdit.getClass().getMethod("getSessionManager").invoke(worldEdit);

        Object session = invokeCompatible(sessionManager, "get", actor);
        Object world = actor.getClass().getMethod("getWorld").invoke(actor);
        Object region;
        try {
            region = invokeCompatible(session, "getSelection", world);
        } catch (Exception e) {
            // Any failure from getSelection, including a selection that lacks a corner, is
            // rethrown with a usage hint. unwrap strips reflective wrappers such as
            // InvocationTargetException down to the innermost cause.
            throw new IllegalStateException("Selection WorldEdit belum lengkap. Gunakan //wand lalu pilih pos1 dan pos2.", unwrap(e));
        }

        Object min = region.getClass().getMethod("getMinimumPoint").invoke(region);
        Object max = region.getClass().getMethod("getMaximumPoint").invoke(region);
        return new Selection(
                intValue(min, "getBlockX"), intValue(min, "getBlockY"), intValue(min, "getBlockZ"),
                intValue(max, "getBlockX"), intValue(max, "getBlockY"), intValue(max, "getBlockZ")
        );
    }

    /**
     * Tries fromNativePlayer, then adaptPlayer, then adapt on the instance returned by the static
     * get(). If get() is absent, or none of those three names matches, the static adaptPlayer and
     * then adapt on the class are tried. Any exception other than NoSuchMethodException propagates
     * at once.
     */
    private static Object adaptPlayer(Class<?> adapterClass, ServerPlayer player) throws Exception {
        try {
            Object adapter = adapterClass.getMethod("get").invoke(null);
            try { return invokeCompatible(adapter, "fromNativePlayer", player); }
            catch (NoSuchMethodException ignored) {
                try { return invokeCompatible(adapter, "adaptPlayer", player); }
                catch (NoSuchMethodException ignoredAgain) { return invokeCompatible(adapter, "adapt", player); }
            }
        } catch (NoSuchMethodException ignored) {
            try { return invokeCompatibleStatic(adapterClass, "adaptPlayer", player); }
            catch (NoSuchMethodException ignoredAgain) { return invokeCompatibleStatic(adapterClass, "adapt", player); }
        }
    }

    private static int intValue(Object object, String method) throws Exception {
        // Casting to Number accepts any numeric return type, while a non-numeric return raises
        // ClassCastException.
        return ((Number) object.getClass().getMethod(method).invoke(object)).intValue();
    }

    private static Object invokeCompatibleStatic(Class<?> type, String name, Object arg) throws Exception {
        // getMethods covers public methods, inherited ones included, and the first match wins.
        // When several overloads fit, which one runs depends on the unspecified order of
        // getMethods.
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            if (m.getParameterTypes()[0].isAssignableFrom(arg.getClass())) return m.invoke(null, arg);
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "(compatible)");
    }

    private static Object invokeCompatible(Object target, String name, Object arg) throws Exception {
        // Matches like the static variant but without the static check, so a static method of that
        // name can also be chosen, and invoke then ignores target.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
            if (m.getParameterTypes()[0].isAssignableFrom(arg.getClass())) return m.invoke(target, arg);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + "(compatible)");
    }

    private static Throwable unwrap(Throwable t) {
        Throwable current = t;
        while (current.getCause() != null) current = current.getCause();
        return current;
    }

    /**
     * Holds plain int corners, so callers need no WorldEdit types.
     */
    public record Selection(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}
}
