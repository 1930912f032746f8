package net.minecraft.core;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the game's offline-mode profile.
 */
public final class UUIDUtil {
    private UUIDUtil() {
    }

    public static GameProfile createOfflineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
