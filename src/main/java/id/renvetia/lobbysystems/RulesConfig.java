/*
 * Settings for the server rules prompt, held as public fields that each start with a default.
 */
package id.renvetia.lobbysystems;

import java.util.ArrayList;
import java.util.List;

public final class RulesConfig {
    public boolean enabled = true;
    public int version = 1;
    public int timeoutSeconds = 60;
    public String timeoutMessage = "You did not accept the server rules within {seconds} seconds. Please reconnect and try again.";
    public String title = "Server Rules";
    public String introduction = "Please read and accept our rules:";
    /**
     * Wrapped in an ArrayList because List.of is immutable, so the list can be changed afterwards.
     */
    public List<String> rules = new ArrayList<>(List.of(
            "No cheating, hacking, or exploits.",
            "Be respectful to all players.",
            "No advertising or spam.",
            "Follow staff instructions.",
            "Have fun and play fair!"
    ));
    public String footer = "You must accept these rules to continue.";
    public String agreementLabel = "I have read and agree to the server rules";
    public String acceptButton = "I Accept";
}
