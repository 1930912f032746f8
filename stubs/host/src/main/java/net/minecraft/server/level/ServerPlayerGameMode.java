package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/**
 * Stand-in for the game's per-player game mode holder.
 */
public class ServerPlayerGameMode {
    private ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    ServerPlayerGameMode(ServerLevel level) {
        this.level = level;
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * False when the player already has that mode.
     */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = type;
        return true;
    }
}
