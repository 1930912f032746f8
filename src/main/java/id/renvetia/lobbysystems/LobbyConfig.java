/*
 * Plain settings bound from the lobby config JSON by Gson, with these defaults used for fields the
 * file lacks; ConfigManager checks the dimension, seconds and tick fields on load.
 */
package id.renvetia.lobbysystems;

public final class LobbyConfig {
    public String lobbyDimension = "minecraft:overworld";
    public double lobbyX = 0.5D;
    public double lobbyY = 100.0D;
    public double lobbyZ = 0.5D;
    public float lobbyYaw = 0.0F;
    public float lobbyPitch = 0.0F;
    /**
     * Seconds; zero is allowed, and negative values fail validation.
     */
    public int minimumPlaySeconds = 300;
    public int portalCheckIntervalTicks = 5;
    public int portalCooldownTicks = 60;
    public String inLobbyMessage = "§eKamu sudah berada di lobby.";
    public String returnedMessage = "§aKamu telah kembali ke lobby.";
    public String waitMessage = "§cKamu belum bisa kembali ke lobby. Tunggu §e{time}§c lagi.";

}
