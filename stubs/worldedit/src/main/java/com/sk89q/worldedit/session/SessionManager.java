package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extension.platform.Actor;
import com.sk89q.worldedit.fabric.FabricPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for WorldEdit's sessions, one per player.
 */
public class SessionManager {
    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    public LocalSession get(Actor actor) {
        // Actors other than FabricPlayer throw ClassCastException here, whereas WorldEdit gives
        // sessions to any session owner.
        return sessions.computeIfAbsent(((FabricPlayer) actor).getUniqueId(), ignored -> new LocalSession());
    }
}
