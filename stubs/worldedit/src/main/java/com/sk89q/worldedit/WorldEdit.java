package com.sk89q.worldedit;

import com.sk89q.worldedit.session.SessionManager;

/**
 * Stand-in for WorldEdit's platform-independent core: holds the session manager.
 */
public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private final SessionManager sessionManager = new SessionManager();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
