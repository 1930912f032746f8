package id.renvetia.lobbysystems;

/**
 * Plain public fields holding the default auth settings.
 */
public final class AuthConfig {
    public boolean enabled = true;

    /** Auto-login Minecraft premium/original accounts matched from Mojang profile lookup. */
    public boolean premiumAutoLogin = true;

    /** Reserve usernames that Mojang says belongs to a premium/original account. */
    public boolean protectPremiumUsernames = true;

    /**
     * Seconds an unauthenticated player may remain in login/register.
     */
    public int authenticationTimeoutSeconds = 120;
    /**
     * Each timeout message carries a {seconds} token in its text; keep it when rewording.
     */
    public String registrationTimeoutMessage = "Registration timed out after {seconds} seconds. Please reconnect and create your password.";
    public String loginTimeoutMessage = "Login timed out after {seconds} seconds. Please reconnect and enter your password.";
    public String authenticationTimeoutMessage = "Authentication timed out after {seconds} seconds. Please reconnect and try again.";

    public int maxLoginAttempts = 3;
    public int minimumPasswordLength = 6;
    public int pbkdf2Iterations = 210_000;

    /**
     * Both lookup URLs carry a {username} token in the path.
     */
    public String mojangProfileUrl = "https://api.minecraftservices.com/minecraft/profile/lookup/name/{username}";
    public String legacyMojangProfileUrl = "https://api.mojang.com/users/profiles/minecraft/{username}";
    public boolean requireLoginEveryJoin = false;
}
