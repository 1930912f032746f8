/*
 * Gates players on a Minecraft server behind server rules, a local password or Mojang premium
 * status until they are authenticated. load reads the auth config and rules files, writes them
 * back and loads stored accounts, so it runs before the other methods. When auth is enabled,
 * onJoin creates a Session per player and picks the first stage. tick pins unauthenticated players
 * in place, enforces stage timeouts and opens the first dialog. Dialog submissions arrive through
 * acceptRules, register and login, and success ends in authenticate. Accounts are keyed by
 * lowercase username and guarded by locking the accounts map.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AuthManager {
    /**
     * Pretty-printed Gson writes the config and rules files and also serializes the inline rules
     * dialog passed to the dialog command.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The shared client only bounds connecting to 4 seconds; lookupPremium adds an 8-second
     * timeout per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
    /**
     * All three ids are passed by name to the dialog show command through showDialog and
     * failAndReopen; the rules dialog is otherwise built inline by showRulesDialog.
     */
    private static final String DIALOG_RULES = "renvetia:auth_rules";
    private static final String DIALOG_REGISTER = "renvetia:auth_register";
    private static final String DIALOG_LOGIN = "renvetia:auth_login";
    /**
     * A plain HashMap keyed by key(username); every read, write and save synchronizes on the map
     * itself.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * One entry per online player, created in onJoin and removed in onDisconnect.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Conclusive premium results keyed by lowercase username; applyReload empties it.
     */
    private final Map<String, PremiumCache> premiumCache = new ConcurrentHashMap<>();
    /**
     * Defaults until load replaces them with the parsed files; a file that parses to null keeps
     * the current object.
     */
    private AuthConfig config = new AuthConfig();
    private RulesConfig rules = new RulesConfig();


    public enum PremiumResult { PREMIUM, NOT_PREMIUM, UNKNOWN }
    public enum LoginRoute { PREMIUM, LOCAL, UNKNOWN }

    private record PremiumCache(PremiumResult result, long checkedAt) {
    }

    /**
     * Each config file is read, then rewritten so it holds every field of the current object. Any
     * exception is logged and gives false, possibly after earlier steps were already applied.
     */
    public boolean load() {
        try {
            Files.createDirectories(ConfigPaths.AUTH_DIRECTORY);
            if (Files.exists(ConfigPaths.AUTH_CONFIG)) try (Reader r=Files.newBufferedReader(ConfigPaths.AUTH_CONFIG)) { AuthConfig c=GSON.fromJson(r, AuthConfig.class); if(c!=null)config=c; }
            saveConfig();
            if (Files.exists(ConfigPaths.AUTH_RULES)) try (Reader r=Files.newBufferedReader(ConfigPaths.AUTH_RULES)) { RulesConfig loadedRules=GSON.fromJson(r, RulesConfig.class); if(loadedRules!=null)rules=loadedRules; }
            saveRules();
            // The empty HashMap is the fallback given to PlayerDataStore; the null check below
            // still guards a null result.
            Map<String, Account> loadedAccounts = PlayerDataStore.loadAuth(new TypeToken<Map<String, Account>>() {}.getType(), new HashMap<>());
            accounts.clear();
            if (loadedAccounts != null) accounts.putAll(loadedAccounts);
            // The accounts file is written only when nothing exists at ConfigPaths.PLAYER yet.
            if (!Files.exists(ConfigPaths.PLAYER)) saveAccounts();
            migrateAccounts();
                return true;
        }
        catch (Exception e){ LobbySystemsMod.LOGGER.error("Failed to load Lobby Systems Auth",e); return false; }
    }

    public AuthConfig config(){ return config; }

    /**
     * Re-evaluates each online player after a reload. With auth disabled, existing sessions become
     * authenticated and dialogs close. With auth enabled, players without a session are skipped.
     */
    public void applyReload(MinecraftServer server){
        // Cleared first so changed lookup URLs or settings are not bypassed by old results.
        premiumCache.clear();
        for(ServerPlayer player:server.getPlayerList().getPlayers()){
            if(!config.enabled){
                Session existing=sessions.get(player.getUUID());
                if(existing!=null){
                    existing.authenticated=true;
                    existing.stage=Stage.AUTHENTICATED;
                    clearDialog(player);
                }
                continue;
            }

            Session s=sessions.get(player.getUUID());
            if(s==null)continue;

            Account account=account(player.getName().getString());
            // A raised rules version sends the player back to the rules stage with a fresh timeout
            // and no failed attempts.
            if(needsRules(account)){
                s.authenticated=false;
                s.stage=Stage.RULES;
                s.joinedAt=System.currentTimeMillis();
                s.attempts=0;
                showRulesDialog(player);
                continue;
            }

            // Premium players under auto-login are authenticated at once, whatever their current
            // state.
            if(s.premium&&config.premiumAutoLogin&&!config.requireLoginEveryJoin){
                authenticate(player);
                continue;
            }

            // An already authenticated premium player loses that state when auto-login was
            // switched off or a login on every join is now required.
            if(s.premium&&(!config.premiumAutoLogin||config.requireLoginEveryJoin)&&s.authenticated){
                s.authenticated=false;
                s.joinedAt=System.currentTimeMillis();
                s.attempts=0;
            }

            // The stage depends on a stored password; joinedAt is reset so the new dialog gets a
            // full timeout.
            if(!s.authenticated){
                s.stage=isRegistered(player.getName().getString())?Stage.LOGIN:Stage.REGISTER;
                s.joinedAt=System.currentTimeMillis();
                showCurrentDialog(player,s);
            }
        }
    }

    /**
     * With auth disabled every name routes as PREMIUM; otherwise PREMIUM maps to PREMIUM,
     * NOT_PREMIUM to LOCAL and UNKNOWN stays UNKNOWN.
     */
    public LoginRoute resolveLoginRoute(String username){
        if(!config.enabled)return LoginRoute.PREMIUM;
        return switch(premiumStatus(username)){
            case PREMIUM -> LoginRoute.PREMIUM;
            case NOT_PREMIUM -> LoginRoute.LOCAL;
            case UNKNOWN -> LoginRoute.UNKNOWN;
        };
    }

    /**
     * Determines whether a joining username belongs to a Mojang account.
     * PREMIUM and NOT_PREMIUM results are cached per lowercase username for 24 hours.
     */
    public PremiumResult premiumStatus(String username){
        // Lowercasing makes "Steve" and "steve" share one cache entry.
        String key=key(username);
        PremiumCache cached=premiumCache.get(key);
        long now=System.currentTimeMillis();
        // A conclusive result is kept for 24 h (24*60*60*1000 = 86,400,000 ms) from this lookup;
        // UNKNOWN is not kept, so the next call asks again. Only applyReload empties the cache
        // early.
        if(cached!=null&&now-cached.checkedAt<24L*60L*60L*1000L)return cached.result;

        PremiumResult result=lookupPremium(config.mojangProfileUrl,username);
        if(result==PremiumResult.UNKNOWN&&config.legacyMojangProfileUrl!=null&&!config.legacyMojangProfileUrl.isBlank()){
            // The legacy endpoint is only tried when the primary lookup is
            // inconclusive. A "not found" response is authoritative.
            result=lookupPremium(config.legacyMojangProfileUrl,username);
        }

        // The stored time is the one taken before the HTTP calls, so the 24 hours count from the
        // start of the lookup.
        if(result!=PremiumResult.UNKNOWN)premiumCache.put(key,new PremiumCache(result,now));
        return result;
    }

    /**
     * Replaces {username} with the URL-encoded name. A 200 whose body contains "id" is PREMIUM and
     * 204 or 404 is NOT_PREMIUM. Any other status, such as 429, 500 or a 200 without "id", is
     * UNKNOWN. Any exception, such as a malformed URI or a timeout, is also UNKNOWN.
     */
    private PremiumResult lookupPremium(String template, String username){
        try{
            String url=template.replace("{username}",URLEncoder.encode(username,StandardCharsets.UTF_8));
            HttpRequest request=HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(8))
                    .header("Accept","application/json")
                    .GET()
                    .build();
            HttpResponse<String> response=HTTP.send(request,HttpResponse.BodyHandlers.ofString());
            if(response.statusCode()==200&&response.body()!=null&&response.body().contains("\"id\""))return PremiumResult.PREMIUM;
            if(response.statusCode()==204||response.statusCode()==404)return PremiumResult.NOT_PREMIUM;
            LobbySystemsMod.LOGGER.warn("Premium username lookup returned HTTP {} for {} via {}",response.statusCode(),username,URI.create(url).getHost());
            return PremiumResult.UNKNOWN;
        }catch(Exception e){
            LobbySystemsMod.LOGGER.warn("Premium username lookup failed for {} via {}: {}",username,safeHost(template),e.toString());
            return PremiumResult.UNKNOWN;
        }
    }

    /**
     * Used only for the failure log; the placeholder is replaced with a fixed word so the template
     * can parse as a URI, and a parse failure gives a generic label.
     */
    private static String safeHost(String template){
        try{
            return URI.create(template.replace("{username}","player")).getHost();
        }catch(Exception ignored){
            return "configured endpoint";
        }
    }

    /**
     * A player is premium unless LobbySystemsMod reports a pending local login for the name, and
     * consuming that flag means it counts once. The join position and rotation are stored for tick
     * to hold the player there.
     */
    public void onJoin(ServerPlayer player){
        if(!config.enabled)return;
        String name=player.getName().getString();
        boolean local=LobbySystemsMod.consumeLocalLogin(name);
        boolean premium=!local;
        Session s=new Session(false,premium,0,System.currentTimeMillis(),player.getX(),player.getY(),player.getZ(),player.getYRot(),player.getXRot());
        sessions.put(player.getUUID(),s);
        Account account=account(name);
        if(premium){
            ensurePremiumMetadata(player,account);
            // Re-read because ensurePremiumMetadata may have just created the record.
            account=account(name);
        }
        if(needsRules(account)){
            s.stage=Stage.RULES;
        }else{
            // This may authenticate premium auto-login players right away, and then
            // scheduleInitialDialog does nothing.
            prepareAfterRules(player);
        }
        scheduleInitialDialog(s);
    }

    public void onDisconnect(UUID uuid){ sessions.remove(uuid); }
    /**
     * Disabled auth counts everyone as authenticated; otherwise a session with the flag set is
     * required.
     */
    public boolean isAuthenticated(ServerPlayer player){ Session s=sessions.get(player.getUUID()); return !config.enabled||s!=null&&s.authenticated; }
    public boolean isPremium(ServerPlayer player){ Session s=sessions.get(player.getUUID()); return s!=null&&s.premium; }
    /**
     * Records created only for rules or premium metadata have no password and so do not count as
     * registered.
     */
    public boolean isRegistered(String username){ Account a=account(username); return a!=null&&a.hasPassword(); }

    /**
     * Runs only while auth is enabled and walks a copy of the player list, so disconnects made
     * inside the loop do not change the list being iterated.
     */
    public void tick(MinecraftServer server){
        if(!config.enabled)return;
        long now=System.currentTimeMillis();
        for(ServerPlayer player:List.copyOf(server.getPlayerList().getPlayers())){
            Session s=sessions.get(player.getUUID());
            if(s==null||s.authenticated)continue;
            // The rules stage uses the rules timeout and other stages use the auth timeout, each
            // at least 1 second. Example: with 60 seconds and a join 45,000 ms ago, remaining is
            // 60,000 − 45,000 = 15,000 ms.
            int timeoutSeconds=s.stage==Stage.RULES?Math.max(1,rules.timeoutSeconds):Math.max(1,config.authenticationTimeoutSeconds);
            long remainingMillis=timeoutSeconds*1000L-(now-s.joinedAt);
            if(remainingMillis<=0){
                // Authenticated sessions are skipped above, so the default branch only supplies
                // the generic message.
                String template=switch(s.stage){
                    case RULES -> rules.timeoutMessage;
                    case REGISTER -> config.registrationTimeoutMessage;
                    case LOGIN -> config.loginTimeoutMessage;
                    default -> config.authenticationTimeoutMessage;
                };
                player.connection.disconnect(Component.literal(formatTimeoutMessage(template,timeoutSeconds)));
                continue;
            }
            // Keep the player in place while the mandatory dialog is open.
            if(player.distanceToSqr(s.x,s.y,s.z)>0.01)player.connection.teleport(s.x,s.y,s.z,s.yaw,s.pitch);
            // Shows the first dialog once, after the delay set in scheduleInitialDialog.
            if(s.dialogPending&&now>=s.dialogReadyAt){
                s.dialogPending=false;
                showCurrentDialog(player,s);
            }
        }
    }

    /**
     * Returns 1 on acceptance and 0 otherwise. It does nothing unless the player is
     * unauthenticated and in the rules stage, and a refusal reopens the rules dialog.
     */
    public int acceptRules(ServerPlayer player,boolean accepted){
        Session s=sessions.get(player.getUUID());
        if(s==null||s.authenticated||s.stage!=Stage.RULES)return 0;
        if(!accepted){
            player.sendSystemMessage(Component.literal("§cYou must accept the server rules to continue."));
            showRulesDialog(player);
            return 0;
        }
        synchronized(accounts){
            String name=player.getName().getString();
            // Creates a metadata-only record when none exists, then records the account type, the
            // official UUID for premium players, the accepted version and an ISO-8601 timestamp.
            Account a=accounts.computeIfAbsent(key(name), ignored -> Account.metadataOnly(s.premium));
            a.accountType=s.premium?"PREMIUM":"LOCAL";
            if(s.premium)a.officialUuid=player.getUUID().toString();
            a.rulesVersionAccepted=rules.version;
            a.rulesAcceptedAt=Instant.now().toString();
            saveAccounts();
        }
        // Resets the clock so the following register or login stage gets its full timeout.
        s.joinedAt=System.currentTimeMillis();
        continueAfterRules(player);
        return 1;
    }

    /**
     * Checks run in order: auth enabled, an unauthenticated session, rules done, not a premium
     * auto-login player, then for local players a name with no premium account. Next the two
     * passwords must match and meet the minimum length. Returns 1 after registering and logging
     * in, 0 on any failure.
     */
    public int register(ServerPlayer player,String password,String confirm){
        if(!config.enabled)return fail(player,"§cAuthentication is disabled.");
        Session s=sessions.get(player.getUUID());
        if(s==null||s.authenticated){
            return fail(player,"§eYou are already authenticated.");
        }
        if(s.stage==Stage.RULES)return failAndReopen(player,"§cPlease accept the server rules first.",DIALOG_RULES);
        if(s.premium&&config.premiumAutoLogin&&!config.requireLoginEveryJoin)return fail(player,"§ePremium accounts use Mojang authentication and do not need a local password.");
        String name=player.getName().getString();
        if(!s.premium){
            PremiumResult premium=premiumStatus(name);
            // UNKNOWN is refused as well as PREMIUM, so local registration needs a conclusive
            // NOT_PREMIUM lookup.
            if(premium!=PremiumResult.NOT_PREMIUM){
                return failAndReopen(player,premium==PremiumResult.PREMIUM
                        ?"§cThis username belongs to a premium Minecraft account."
                        :"§cPremium username verification is temporarily unavailable. Try again later.",DIALOG_REGISTER);
            }
        }
        if(!password.equals(confirm))return failAndReopen(player,"§cPasswords do not match.",DIALOG_REGISTER);
        if(password.length()<config.minimumPasswordLength)return failAndReopen(player,"§cPassword must be at least "+config.minimumPasswordLength+" characters.",DIALOG_REGISTER);
        synchronized(accounts){
            String k=key(name);
            Account existing=accounts.get(k);
            // Checked again under the lock, so two registrations for the same name cannot both
            // store a password.
            if(existing!=null&&existing.hasPassword())return failAndReopen(player,"§cThis account is already registered. Please sign in.",DIALOG_LOGIN);
            Account hashed=hash(password);
            // A fresh hash replaces the record but keeps the type, UUID and rules acceptance
            // already stored; otherwise these come from the session.
            if(existing!=null){
                hashed.accountType=existing.accountType;
                hashed.officialUuid=existing.officialUuid;
                hashed.rulesVersionAccepted=existing.rulesVersionAccepted;
                hashed.rulesAcceptedAt=existing.rulesAcceptedAt;
            }else{
                hashed.accountType=s.premium?"PREMIUM":"LOCAL";
                hashed.officialUuid=s.premium?player.getUUID().toString():null;
            }
            accounts.put(k,hashed);
            saveAccounts();
        }
        authenticate(player);
        player.sendSystemMessage(Component.literal("§aRegistration successful. You are now logged in."));
        return 1;
    }

    /**
     * Returns 1 on success and 0 otherwise. Attempts live in the session, so authenticate,
     * applyReload and rejoining all reset them.
     */
    public int login(ServerPlayer player,String password){
        Session s=sessions.get(player.getUUID());
        if(s==null||s.authenticated)return fail(player,"§eYou are already authenticated.");
        if(s.stage==Stage.RULES)return failAndReopen(player,"§cPlease accept the server rules first.",DIALOG_RULES);
        Account account=account(player.getName().getString());
        if(account==null||!account.hasPassword())return failAndReopen(player,"§cAccount not registered. Please create a password first.",DIALOG_REGISTER);
        if(!verify(password,account)){
            s.attempts++;
            // Example with maxLoginAttempts 5: after the third failure the message says 2 attempts
            // remain, and the fifth failure disconnects.
            if(s.attempts>=config.maxLoginAttempts){
                player.connection.disconnect(Component.literal("Too many failed login attempts."));
                return 0;
            }
            int remaining=Math.max(0,config.maxLoginAttempts-s.attempts);
            return failAndReopen(player,"§cIncorrect password. §7"+remaining+" attempt(s) remaining.",DIALOG_LOGIN);
        }
        authenticate(player);
        player.sendSystemMessage(Component.literal("§aLogin successful. Welcome back!"));
        return 1;
    }

    /**
     * The dialog is shown only when prepareAfterRules did not already log the player in.
     */
    private void continueAfterRules(ServerPlayer player){
        Session s=sessions.get(player.getUUID());
        if(s==null)return;
        if(prepareAfterRules(player))showCurrentDialog(player,s);
    }

    /**
     * Returns false when premium auto-login authenticated the player, and true after setting a
     * REGISTER or LOGIN stage that still needs a dialog.
     */
    private boolean prepareAfterRules(ServerPlayer player){
        Session s=sessions.get(player.getUUID());
        if(s==null)return false;
        if(s.premium&&config.premiumAutoLogin&&!config.requireLoginEveryJoin){
            authenticate(player);
            player.sendSystemMessage(Component.literal("§aLobby Systems: Premium account verified. Auto-login successful."));
            return false;
        }
        s.stage=isRegistered(player.getName().getString())?Stage.LOGIN:Stage.REGISTER;
        return true;
    }

    /**
     * Only marks the dialog as due; tick shows it once a second has passed.
     */
    private void scheduleInitialDialog(Session s){
        if(s==null||s.authenticated)return;
        s.dialogPending=true;
        // Show the first dialog one second after joining.
        s.dialogReadyAt=System.currentTimeMillis()+1000L;
    }

    /**
     * Also clears the failed-attempt count and closes any open dialog.
     */
    private void authenticate(ServerPlayer player){
        Session s=sessions.get(player.getUUID());
        if(s==null)return;
        s.authenticated=true;
        s.stage=Stage.AUTHENTICATED;
        s.attempts=0;
        clearDialog(player);
    }

    /**
     * A new record holds 0 as the accepted version, so any rules version of 1 or more needs
     * acceptance. Example: accepted 2 with rules.version 3 needs rules again.
     */
    private boolean needsRules(Account account){
        return rules.enabled&&(account==null||account.rulesVersionAccepted<rules.version);
    }

    /**
     * On every premium join the stored record is marked PREMIUM with the player's current UUID and
     * saved. A given record is changed in place, otherwise a new one is added.
     */
    private void ensurePremiumMetadata(ServerPlayer player,Account existing){
        synchronized(accounts){
            String k=key(player.getName().getString());
            Account a=existing==null?Account.metadataOnly(true):existing;
            if(existing==null)accounts.put(k,a);
            a.accountType="PREMIUM";
            a.officialUuid=player.getUUID().toString();
            saveAccounts();
        }
    }

    /**
     * Authenticated sessions show nothing.
     */
    private void showCurrentDialog(ServerPlayer player,Session s){
        switch(s.stage){
            case RULES -> showRulesDialog(player);
            case REGISTER -> showDialog(player,DIALOG_REGISTER);
            case LOGIN -> showDialog(player,DIALOG_LOGIN);
            default -> {}
        }
    }

    /**
     * Builds a notice dialog that Escape cannot close, with a numbered rules list, a boolean input
     * "accepted" that yields "true" or "false", and a button running "lobbyauth rules
     * $(accepted)". The JSON is passed inline to dialog show with the server's command source.
     * Failures are logged and the player is told in chat.
     */
    private void showRulesDialog(ServerPlayer player){
        try{
            JsonObject dialog=new JsonObject();
            dialog.addProperty("type","minecraft:notice");
            dialog.add("title",textComponent(rules.title,"yellow",true));
            dialog.addProperty("can_close_with_escape",false);
            dialog.addProperty("pause",false);
            dialog.addProperty("after_action","close");

            JsonArray body=new JsonArray();
            body.add(plainMessage(rules.introduction,"yellow"));
            StringBuilder lines=new StringBuilder();
            // Example: rules ["No griefing", "Be kind"] gives "1. No griefing", a blank line, then
            // "2. Be kind"; a null list gives an empty block.
            for(int i=0;rules.rules!=null&&i<rules.rules.size();i++){
                if(i>0)lines.append("\n\n");
                lines.append(i+1).append(". ").append(rules.rules.get(i));
            }
            body.add(plainMessage(lines.toString(),"white"));
            body.add(plainMessage(rules.footer,"gray"));
            dialog.add("body",body);

            JsonArray inputs=new JsonArray();
            JsonObject agreement=new JsonObject();
            agreement.addProperty("type","minecraft:boolean");
            agreement.addProperty("key","accepted");
            agreement.add("label",textComponent(rules.agreementLabel,null,false));
            agreement.addProperty("initial",false);
            agreement.addProperty("on_true","true");
            agreement.addProperty("on_false","false");
            inputs.add(agreement);
            dialog.add("inputs",inputs);

            JsonObject button=new JsonObject();
            button.add("label",textComponent(rules.acceptButton,"green",false));
            JsonObject action=new JsonObject();
            action.addProperty("type","dynamic/run_command");
            action.addProperty("template","lobbyauth rules $(accepted)");
            button.add("action",action);
            dialog.add("action",button);

            String command="dialog show "+player.getGameProfile().name()+" "+GSON.toJson(dialog);
            player.level().getServer().getCommands().getDispatcher().execute(command,player.level().getServer().createCommandSourceStack());
            LobbySystemsMod.LOGGER.info("Displayed rules dialog v{} to {}",rules.version,player.getName().getString());
        }catch(Exception e){
            LobbySystemsMod.LOGGER.error("Failed to show rules dialog v{} to {}",rules.version,player.getName().getString(),e);
            player.sendSystemMessage(Component.literal("§cServer rules UI could not be opened. Please reconnect or contact staff."));
        }
    }

    /**
     * Null text becomes an empty string, a null color is left out, and bold is written only when
     * true.
     */
    private static JsonObject textComponent(String text,String color,boolean bold){
        JsonObject o=new JsonObject();
        o.addProperty("text",text==null?"":text);
        if(color!=null)o.addProperty("color",color);
        if(bold)o.addProperty("bold",true);
        return o;
    }

    private static JsonObject plainMessage(String text,String color){
        JsonObject o=new JsonObject();
        o.addProperty("type","minecraft:plain_message");
        o.add("contents",textComponent(text,color,false));
        return o;
    }

    /**
     * Shows a dialog by id; a failing command is logged and the player is told to reconnect.
     */
    private void showDialog(ServerPlayer player,String dialogId){
        try{
            String command="dialog show "+player.getGameProfile().name()+" "+dialogId;
            player.level().getServer().getCommands().getDispatcher().execute(command,player.level().getServer().createCommandSourceStack());
        }catch(Exception e){
            LobbySystemsMod.LOGGER.error("Failed to show auth dialog {} to {}",dialogId,player.getName().getString(),e);
            player.sendSystemMessage(Component.literal("§cAuthentication UI could not be opened. Please reconnect or contact staff."));
        }
    }

    /**
     * A failure here is only logged at debug level.
     */
    private void clearDialog(ServerPlayer player){
        try{
            String command="dialog clear "+player.getGameProfile().name();
            player.level().getServer().getCommands().getDispatcher().execute(command,player.level().getServer().createCommandSourceStack());
        }catch(Exception e){
            LobbySystemsMod.LOGGER.debug("Failed to clear auth dialog for {}: {}",player.getName().getString(),e.toString());
        }
    }

    /**
     * Always returns 0 so callers can use it as the command result.
     */
    private int failAndReopen(ServerPlayer player,String message,String dialog){
        player.sendSystemMessage(Component.literal(message));
        showDialog(player,dialog);
        return 0;
    }

    private static int fail(ServerPlayer p,String msg){ p.sendSystemMessage(Component.literal(msg)); return 0; }

    /**
     * Uses a 16-byte random salt and PBKDF2WithHmacSHA256 with a 256-bit output, both stored as
     * Base64. The iteration count is stored too, so later config changes leave old hashes
     * checkable. Errors become an IllegalStateException thrown out of register.
     */
    private Account hash(String password){
        try{ byte[] salt=new byte[16]; RANDOM.nextBytes(salt); PBEKeySpec spec=new PBEKeySpec(password.toCharArray(),salt,config.pbkdf2Iterations,256);
            byte[] digest=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); spec.clearPassword(); return new Account(Base64.getEncoder().encodeToString(salt),Base64.getEncoder().encodeToString(digest),config.pbkdf2Iterations); }
        catch(Exception e){ throw new IllegalStateException("Unable to hash password",e); }
    }
    /**
     * Recomputes with the record's own salt and iteration count and compares with
     * MessageDigest.isEqual. Any exception, such as bad Base64, counts as a wrong password.
     */
    private boolean verify(String password,Account a){
        try{ byte[] salt=Base64.getDecoder().decode(a.salt); PBEKeySpec spec=new PBEKeySpec(password.toCharArray(),salt,a.iterations,256);
            byte[] actual=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); spec.clearPassword();
            return MessageDigest.isEqual(actual,Base64.getDecoder().decode(a.hash)); }
        catch(Exception e){ return false; }
    }

    private Account account(String username){ synchronized(accounts){ return accounts.get(key(username)); } }
    /**
     * Records with a null or blank account type become LOCAL, and the file is saved only when
     * something changed.
     */
    private void migrateAccounts(){ boolean changed=false; synchronized(accounts){ for(Account a:accounts.values()){ if(a.accountType==null||a.accountType.isBlank()){ a.accountType="LOCAL"; changed=true; } } if(changed)saveAccounts(); } }
    /**
     * A null or blank template falls back to the built-in text. Example: "Kicked after {seconds}s"
     * with 90 gives "Kicked after 90s".
     */
    private static String formatTimeoutMessage(String template,int seconds){String value=template==null||template.isBlank()?"Authentication timed out after {seconds} seconds. Please reconnect and try again.":template;return value.replace("{seconds}",Integer.toString(seconds));}
    private static String key(String username){ return username.toLowerCase(Locale.ROOT); }
    /**
     * Exceptions propagate to load, which turns them into a false result.
     */
    private void saveConfig() throws Exception{ try(Writer w=Files.newBufferedWriter(ConfigPaths.AUTH_CONFIG)){ GSON.toJson(config,w); } }
    private void saveRules() throws Exception{ try(Writer w=Files.newBufferedWriter(ConfigPaths.AUTH_RULES)){ GSON.toJson(rules,w); } }
    private void saveAccounts(){ synchronized(accounts){ PlayerDataStore.saveAuth(accounts, new TypeToken<Map<String, Account>>() {}.getType()); } }

    /**
     * RULES is first, so a new Session starts there until onJoin or prepareAfterRules moves it on.
     */
    private enum Stage { RULES, REGISTER, LOGIN, AUTHENTICATED }

    /**
     * Premium status and the join pose are fixed at creation; the pose is where tick holds the
     * player.
     */
    private static final class Session {
        boolean authenticated; final boolean premium; int attempts; long joinedAt; long lastReminder; boolean dialogPending; long dialogReadyAt; final double x,y,z; final float yaw,pitch; Stage stage=Stage.RULES;
        Session(boolean authenticated,boolean premium,int attempts,long joinedAt,double x,double y,double z,float yaw,float pitch){this.authenticated=authenticated;this.premium=premium;this.attempts=attempts;this.joinedAt=joinedAt;this.lastReminder=0L;this.x=x;this.y=y;this.z=z;this.yaw=yaw;this.pitch=pitch;}
    }
    /**
     * Salt and hash are Base64. Records made by metadataOnly have null salt and hash and zero
     * iterations, and hasPassword treats them as having no password.
     */
    private static final class Account { String salt; String hash; int iterations; String accountType; String officialUuid; int rulesVersionAccepted; String rulesAcceptedAt; Account(String salt,String hash,int iterations){this.salt=salt;this.hash=hash;this.iterations=iterations;} static Account metadataOnly(boolean premium){Account a=new Account(null,null,0);a.accountType=premium?"PREMIUM":"LOCAL";return a;} boolean hasPassword(){return salt!=null&&!salt.isBlank()&&hash!=null&&!hash.isBlank()&&iterations>0;} }
}
