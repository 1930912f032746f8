/*
 * Wires a Fabric server mod that keeps a configured lobby dimension, per-dimension gamemodes and
 * gamerules, region portals, starter kits and a login gate. onInitialize loads each manager from
 * disk in a fixed order. It then registers lifecycle, level-load, join, disconnect, tick and
 * command callbacks, and all of them call into the same static manager instances. The lobby key is
 * parsed again from the live config on every use, so a reload changes it everywhere at once.
 * Command handlers validate input, record the player's current position, then move the player
 * through the teleport coordinator and reapply the dimension gamemode.
 */
package id.renvetia.lobbysystems;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so the public static hooks below and the callbacks registered in
 * onInitialize reach the same manager instances whichever object Fabric constructs.
 */
public final class LobbySystemsMod implements ModInitializer {
    public static final String MOD_ID = "renvetia";
    public static final Logger LOGGER = LoggerFactory.getLogger("Lobby Systems");

    /**
     * One instance per concern, created when the class loads. Their load methods run in
     * onInitialize before any callback is registered, so callbacks only run after each manager has
     * attempted its load.
     */
    private static final ConfigManager CONFIG = new ConfigManager();
    private static final SessionTracker SESSIONS = new SessionTracker();
    private static final PositionManager POSITIONS = new PositionManager();
    private static final PortalManager PORTALS = new PortalManager();
    private static final PortalVisualManager PORTAL_VISUALS = new PortalVisualManager();
    private static final TeleportCoordinator TELEPORTS = new TeleportCoordinator();
    private static final DimensionGameModeManager DIMENSION_GAMEMODES = new DimensionGameModeManager();
    private static final DimensionGameRuleManager DIMENSION_GAMERULES = new DimensionGameRuleManager();
    private static final StarterKitManager STARTER_KITS = new StarterKitManager();
    private static final AuthManager AUTH = new AuthManager();

    /**
     * Counts end-of-tick callbacks since the last position save. It is only read and written
     * inside the tick callback, which resets it at 1200, so a save call happens once every 1200
     * ticks, one minute at the normal 20 ticks per second.
     */
    private static int saveTicker;
    /**
     * Names marked by markLocalLogin and waiting for consumeLocalLogin. Entries are lower-cased
     * with the root locale, so "Builder" and "BUILDER" share one entry. A concurrent key set lets
     * add and remove run from different threads without an explicit lock.
     */
    private static final Set<String> LOCAL_LOGIN_NAMES = ConcurrentHashMap.newKeySet();

    /**
     * Delegates straight to the auth manager. It takes only a username, so it can be asked with no
     * ServerPlayer at hand.
     */
    public static AuthManager.LoginRoute resolveLoginRoute(String username) {
        return AUTH.resolveLoginRoute(username);
    }

    /**
     * Marking a name that is already present changes nothing, so repeated marks still need only
     * one consume. A null username throws from toLowerCase.
     */
    public static void markLocalLogin(String username) {
        LOCAL_LOGIN_NAMES.add(username.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Returns true at most once per mark: the first call removes the entry, and later calls find
     * nothing and return false. Matching ignores case because both sides are lower-cased the same
     * way.
     */
    public static boolean consumeLocalLogin(String username) {
        return LOCAL_LOGIN_NAMES.remove(username.toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean isAuthenticated(ServerPlayer player) {
        return AUTH.isAuthenticated(player);
    }

    /**
     * Turns a level and a block position into the string dimension id and the integer x, y and z
     * that isManagedVisualBlock takes. A null level or a null position counts as not managed.
     */
    public static boolean isManagedPortalBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        return PORTALS.isManagedVisualBlock(level.dimension().identifier().toString(),
                pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Loads run in this order: migration, main config, auth, positions, portals, gamemodes,
     * gamerules, starter kits, and callbacks are registered only afterwards. A failed load is
     * logged and start-up continues with whatever state that manager holds. Positions need the
     * main config loaded first because setExcludedDimension is given lobbyKey, which parses the
     * configured lobby dimension.
     */
    @Override
    public void onInitialize() {
        LobbyLog.startup();
        // The migrator runs before every load below, so each load reads its files after migration.
        LegacyConfigMigrator.migrate();
        boolean configLoaded = CONFIG.load();
        LobbyLog.state(configLoaded ? "CONFIG LOADED" : "CONFIG LOAD FAILED",
                "File: " + CONFIG.path(),
                "Lobby dimension: " + CONFIG.get().lobbyDimension);

        // The player database path logged here is the same ConfigPaths.PLAYER that the position
        // block below reports, so auth and positions name one file.
        boolean authLoaded = AUTH.load();
        LobbyLog.state(authLoaded ? "AUTH SYSTEM READY" : "AUTH SYSTEM LOAD FAILED",
                "Config: " + ConfigPaths.AUTH_CONFIG,
                "Player database: " + ConfigPaths.PLAYER,
                "Rules: " + ConfigPaths.AUTH_RULES,
                "Enabled: " + AUTH.config().enabled,
                "Hybrid online-mode support: enabled");

        POSITIONS.load();
        // Hands the lobby key to the position manager as its excluded dimension. The log line
        // reports this as lobby persistence excluded.
        POSITIONS.setExcludedDimension(lobbyKey());
        LobbyLog.state("PLAYER POSITIONS READY",
                "File: " + ConfigPaths.PLAYER,
                "Lobby persistence: excluded");

        boolean portalsLoaded = PORTALS.load();
        LobbyLog.state(portalsLoaded ? "PORTALS LOADED" : "PORTAL LOAD FAILED",
                "File: " + ConfigPaths.PORTALS,
                "Portals: " + PORTALS.size());

        boolean gameModesLoaded = DIMENSION_GAMEMODES.load();
        LobbyLog.state(gameModesLoaded ? "DIMENSION GAMEMODES LOADED" : "DIMENSION GAMEMODES LOAD FAILED",
                "File: " + ConfigPaths.DIMENSION_GAMEMODES,
                "Configured dimensions: " + DIMENSION_GAMEMODES.all().size());
        // Writes a warning only when the mod checked inside is loaded. reloadAll calls it again
        // after reloading gamemodes.
        logDimensionInventoryCompatibility();

        boolean gameRulesLoaded = DIMENSION_GAMERULES.load();
        LobbyLog.state(gameRulesLoaded ? "DIMENSION GAMERULES LOADED" : "DIMENSION GAMERULES LOAD FAILED",
                "File: " + ConfigPaths.DIMENSION_GAMERULES,
                "Configured dimensions: " + DIMENSION_GAMERULES.all().size(),
                "Mode: native per-dimension");

        boolean starterKitsLoaded = STARTER_KITS.load();
        LobbyLog.state(starterKitsLoaded ? "STARTER KITS LOADED" : "STARTER KITS LOAD FAILED",
                "Definitions: " + ConfigPaths.STARTER_KITS,
                "Recipients: " + ConfigPaths.STARTER_KIT_RECIPIENTS,
                "Kits: " + STARTER_KITS.size(),
                "Active dimensions: " + STARTER_KITS.activeCount());

        // Runs once the server has started. It pushes all stored gamerules into their levels and
        // repairs saved portal visuals, and it logs the restore only when at least one block was
        // placed.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            DimensionGameRuleManager.ApplySummary summary = DIMENSION_GAMERULES.applyAll(server);
            LobbyLog.state("DIMENSION GAMERULES APPLIED",
                    "Configured dimensions loaded: " + summary.dimensions(),
                    "Rules applied: " + summary.applied(),
                    "Rules skipped: " + summary.skipped());

            int visualBlocks = PORTAL_VISUALS.repairAll(server, PORTALS, false);
            if (visualBlocks > 0) {
                LobbyLog.state("PORTAL VISUALS RESTORED",
                        "Visual blocks restored: " + visualBlocks,
                        "Visual type: vanilla nether_portal",
                        "Client mod required: no");
            }
        });

        // Fires for each level as it loads and applies that level's stored gamerules and portal
        // visuals. The gamerule log line is written only when a rule was applied or skipped, so
        // dimensions with no configuration stay silent.
        ServerLevelEvents.LOAD.register((server, world) -> {
            DimensionGameRuleManager.ApplySummary summary = DIMENSION_GAMERULES.applyToLevel(world);
            if (summary.applied() > 0 || summary.skipped() > 0) {
                LobbyLog.state("DIMENSION GAMERULES WORLD LOAD",
                        "Dimension: " + world.dimension().identifier(),
                        "Rules applied: " + summary.applied(),
                        "Rules skipped: " + summary.skipped());
            }

            int visualBlocks = PORTAL_VISUALS.applyToLevel(world, PORTALS);
            if (visualBlocks > 0) {
                LOGGER.info("Restored {} Lobby Systems portal visual block(s) in {}.",
                        visualBlocks, world.dimension().identifier());
            }
        });

        // Join handling sets the dimension gamemode first, then starts join enforcement for the
        // UUID, opens a session with the current lobby key, and lets starter kits and auth react.
        // No teleport happens in this callback; the log only reports the dimension the player
        // joined in.
        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) -> {
            ServerPlayer player = listener.getPlayer();
            DIMENSION_GAMEMODES.applyForPlayer(player, true);
            DIMENSION_GAMEMODES.beginJoinEnforcement(player.getUUID());

            SESSIONS.onJoin(player.getUUID(), lobbyKey());
            STARTER_KITS.onJoin(player);
            AUTH.onJoin(player);

            LobbyLog.state("PLAYER JOIN",
                    "Player: " + player.getName().getString(),
                    "UUID: " + player.getUUID(),
                    "Initial dimension: " + player.level().dimension().identifier(),
                    "Lobby placement: pre-login / immediate");
        });

        // Positions are handed over first, while the player object still carries its level and
        // coordinates. Every other manager only receives the UUID to drop its per-player state.
        ServerPlayConnectionEvents.DISCONNECT.register((listener, server) -> {
            ServerPlayer player = listener.getPlayer();
            POSITIONS.onDisconnect(player);
            SESSIONS.onDisconnect(player.getUUID());
            TELEPORTS.onDisconnect(player.getUUID());
            PORTALS.onDisconnect(player.getUUID());
            DIMENSION_GAMEMODES.onDisconnect(player.getUUID());
            STARTER_KITS.onDisconnect(player.getUUID());
            AUTH.onDisconnect(player.getUUID());

            LobbyLog.state("PLAYER DISCONNECT",
                    "Player: " + player.getName().getString(),
                    "UUID: " + player.getUUID(),
                    "Session state: saved/cleared");
        });

        // Runs after every server tick. Manager ticks come first, then each online player's
        // position and session are updated against a lobby key computed once for the tick, then
        // portal detection and visuals, and finally the periodic position save.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            TELEPORTS.tick();
            DIMENSION_GAMEMODES.tick(server);
            STARTER_KITS.tick(server);
            AUTH.tick(server);
            ResourceKey<Level> lobby = lobbyKey();

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                POSITIONS.update(player);
                SESSIONS.update(player.getUUID(), player.level().dimension(), lobby);
            }

            LobbyConfig cfg = CONFIG.get();
            // The portal check interval and cooldown are read from the live config on every tick,
            // so a reload takes effect without registering again. Any portal hit is sent to
            // activatePortal together with the server captured from this tick.
            PORTALS.tick(server,
                    cfg.portalCheckIntervalTicks,
                    cfg.portalCooldownTicks,
                    (player, portalName, portal) -> activatePortal(player, server, portalName, portal));
            PORTAL_VISUALS.tick(server, PORTALS);

            // Pre-increment means the save runs on the 1200th tick after the last reset, and then
            // the counter starts again from zero.
            if (++saveTicker >= 1200) {
                saveTicker = 0;
                POSITIONS.saveIfDirty();
            }
        });

        // Registers five roots. Only /ls carries a permission check. /lobby, /register, /login and
        // /lobbyauth are open to any player, and each of them calls getPlayerOrException, so
        // running them from the console fails instead of acting.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) -> {
            dispatcher.register(Commands.literal("lobby")
                    .executes(ctx -> handleLobbyCommand(ctx.getSource().getPlayerOrException(), ctx.getSource().getServer())));

            // Both arguments use string(), which takes one unquoted word or a quoted string, so a
            // password containing spaces must be quoted. The auth manager receives both raw
            // values.
            dispatcher.register(Commands.literal("register")
                    .then(Commands.argument("password", StringArgumentType.string())
                            .then(Commands.argument("confirm", StringArgumentType.string())
                                    .executes(ctx -> AUTH.register(
                                            ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "password"),
                                            StringArgumentType.getString(ctx, "confirm"))))));

            dispatcher.register(Commands.literal("login")
                    .then(Commands.argument("password", StringArgumentType.string())
                            .executes(ctx -> AUTH.login(
                                    ctx.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(ctx, "password")))));

            // The accepted flag is a Brigadier boolean, so only true or false parse, and the value
            // goes to acceptRules unchanged.
            dispatcher.register(Commands.literal("lobbyauth")
                    .then(Commands.literal("rules")
                            .then(Commands.argument("accepted", BoolArgumentType.bool())
                                    .executes(ctx -> AUTH.acceptRules(
                                            ctx.getSource().getPlayerOrException(),
                                            BoolArgumentType.getBool(ctx, "accepted"))))));

            // Admin tree under /ls, gated by Commands.LEVEL_ADMINS. tp takes a greedy string, so
            // the whole rest of the line is the dimension id, and it passes true for both message
            // flags. gamerule has set and reset branches plus a bare dimension form that lists
            // rules, with an optional --page taking a page of at least 1. The starterkit and
            // portal subcommands suggest names from the live managers, so suggestions follow
            // reloads and edits.
            dispatcher.register(Commands.literal("ls")
                    .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                    .then(Commands.literal("reload")
                            .executes(ctx -> reloadAll(ctx.getSource().getServer(), ctx.getSource())))
                    .then(Commands.literal("tp")
                            .then(Commands.argument("dimension", StringArgumentType.greedyString())
                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                            ctx.getSource().getServer().levelKeys().stream()
                                                    .map(key -> key.identifier()),
                                            builder))
                                    .executes(ctx -> teleportToDimension(
                                            ctx.getSource().getPlayerOrException(),
                                            ctx.getSource().getServer(),
                                            StringArgumentType.getString(ctx, "dimension"),
                                            true,
                                            true))))
                    .then(Commands.literal("gamerule")
                            .then(Commands.literal("set")
                                    .then(Commands.argument("dimension", IdentifierArgument.id())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                    ctx.getSource().getServer().levelKeys().stream()
                                                            .map(key -> key.identifier()),
                                                    builder))
                                            .then(Commands.argument("rule", IdentifierArgument.id())
                                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                            BuiltInRegistries.GAME_RULE.stream()
                                                                    .map(GameRule::getIdentifierWithFallback),
                                                            builder))
                                                    .then(Commands.argument("value", StringArgumentType.word())
                                                            .suggests((ctx, builder) -> suggestGameRuleValues(
                                                                    IdentifierArgument.getId(ctx, "rule").toString(),
                                                                    builder))
                                                            .executes(ctx -> setDimensionGameRule(
                                                                    ctx.getSource(),
                                                                    ctx.getSource().getServer(),
                                                                    IdentifierArgument.getId(ctx, "dimension").toString(),
                                                                    IdentifierArgument.getId(ctx, "rule").toString(),
                                                                    StringArgumentType.getString(ctx, "value")))))))
                            .then(Commands.literal("reset")
                                    .then(Commands.argument("dimension", IdentifierArgument.id())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                    ctx.getSource().getServer().levelKeys().stream()
                                                            .map(key -> key.identifier()),
                                                    builder))
                                            .then(Commands.argument("rule", IdentifierArgument.id())
                                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                            BuiltInRegistries.GAME_RULE.stream()
                                                                    .map(GameRule::getIdentifierWithFallback),
                                                            builder))
                                                    .executes(ctx -> resetDimensionGameRule(
                                                            ctx.getSource(),
                                                            ctx.getSource().getServer(),
                                                            IdentifierArgument.getId(ctx, "dimension").toString(),
                                                            IdentifierArgument.getId(ctx, "rule").toString())))))
                            .then(Commands.argument("dimension", IdentifierArgument.id())
                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                            ctx.getSource().getServer().levelKeys().stream()
                                                    .map(key -> key.identifier()),
                                            builder))
                                    .executes(ctx -> listGameRules(
                                            ctx.getSource(),
                                            ctx.getSource().getServer(),
                                            IdentifierArgument.getId(ctx, "dimension").toString(),
                                            1))
                                    .then(Commands.literal("--page")
                                            .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                    .executes(ctx -> listGameRules(
                                                            ctx.getSource(),
                                                            ctx.getSource().getServer(),
                                                            IdentifierArgument.getId(ctx, "dimension").toString(),
                                                            IntegerArgumentType.getInteger(ctx, "page")))))))
                    .then(Commands.literal("gamemode")
                            .then(Commands.literal("list")
                                    .executes(ctx -> listDimensionGameModes(ctx.getSource())))
                            .then(Commands.literal("set")
                                    .then(Commands.argument("dimension", IdentifierArgument.id())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                    ctx.getSource().getServer().levelKeys().stream()
                                                            .map(key -> key.identifier()),
                                                    builder))
                                            .then(Commands.argument("mode", StringArgumentType.word())
                                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                            new String[]{"survival", "creative", "adventure", "spectator"},
                                                            builder))
                                                    .executes(ctx -> setDimensionGameMode(
                                                            ctx.getSource(),
                                                            ctx.getSource().getServer(),
                                                            IdentifierArgument.getId(ctx, "dimension").toString(),
                                                            StringArgumentType.getString(ctx, "mode"))))))
                            .then(Commands.literal("remove")
                                    .then(Commands.argument("dimension", IdentifierArgument.id())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                    ctx.getSource().getServer().levelKeys().stream()
                                                            .map(key -> key.identifier()),
                                                    builder))
                                            .executes(ctx -> removeDimensionGameMode(
                                                    ctx.getSource(),
                                                    IdentifierArgument.getId(ctx, "dimension").toString())))))
                    .then(Commands.literal("starterkit")
                            .then(Commands.literal("set")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .then(Commands.argument("dimension", IdentifierArgument.id())
                                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                            ctx.getSource().getServer().levelKeys().stream()
                                                                    .map(key -> key.identifier()),
                                                            builder))
                                                    .executes(ctx -> starterKitSet(
                                                            ctx.getSource(),
                                                            ctx.getSource().getServer(),
                                                            ctx.getSource().getPlayerOrException(),
                                                            StringArgumentType.getString(ctx, "name"),
                                                            IdentifierArgument.getId(ctx, "dimension").toString())))))
                            .then(Commands.literal("load")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    STARTER_KITS.names(), builder))
                                            .executes(ctx -> starterKitLoad(
                                                    ctx.getSource(),
                                                    ctx.getSource().getServer(),
                                                    ctx.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(ctx, "name")))))
                            .then(Commands.literal("activate")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    STARTER_KITS.names(), builder))
                                            .executes(ctx -> starterKitOperation(
                                                    ctx.getSource(),
                                                    STARTER_KITS.activate(
                                                            StringArgumentType.getString(ctx, "name"))))))
                            .then(Commands.literal("deactivate")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    STARTER_KITS.names(), builder))
                                            .executes(ctx -> starterKitOperation(
                                                    ctx.getSource(),
                                                    STARTER_KITS.deactivate(
                                                            StringArgumentType.getString(ctx, "name"))))))
                            .then(Commands.literal("give")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    STARTER_KITS.names(), builder))
                                            .then(Commands.argument("player", EntityArgument.player())
                                                    .executes(ctx -> starterKitGive(
                                                            ctx.getSource(),
                                                            ctx.getSource().getServer(),
                                                            StringArgumentType.getString(ctx, "name"),
                                                            EntityArgument.getPlayer(ctx, "player"))))))
                            .then(Commands.literal("list")
                                    .executes(ctx -> starterKitList(ctx.getSource())))
                            .then(Commands.literal("info")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    STARTER_KITS.names(), builder))
                                            .executes(ctx -> starterKitInfo(
                                                    ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "name")))))
                            .then(Commands.literal("status")
                                    .then(Commands.argument("dimension", IdentifierArgument.id())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                    ctx.getSource().getServer().levelKeys().stream()
                                                            .map(key -> key.identifier()), builder))
                                            .then(Commands.argument("player", EntityArgument.player())
                                                    .executes(ctx -> starterKitStatus(
                                                            ctx.getSource(),
                                                            IdentifierArgument.getId(ctx, "dimension").toString(),
                                                            EntityArgument.getPlayer(ctx, "player"))))))
                            .then(Commands.literal("reset")
                                    .then(Commands.argument("dimension", IdentifierArgument.id())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                    ctx.getSource().getServer().levelKeys().stream()
                                                            .map(key -> key.identifier()), builder))
                                            .then(Commands.argument("player", EntityArgument.player())
                                                    .executes(ctx -> starterKitReset(
                                                            ctx.getSource(),
                                                            IdentifierArgument.getId(ctx, "dimension").toString(),
                                                            EntityArgument.getPlayer(ctx, "player"))))))
                            .then(Commands.literal("delete")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    STARTER_KITS.names(), builder))
                                            .executes(ctx -> starterKitOperation(
                                                    ctx.getSource(),
                                                    STARTER_KITS.delete(
                                                            StringArgumentType.getString(ctx, "name")))))))
                    .then(Commands.literal("portal")
                            .then(Commands.literal("create")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .then(Commands.argument("target", StringArgumentType.greedyString())
                                                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                                            ctx.getSource().getServer().levelKeys().stream()
                                                                    .map(key -> key.identifier()),
                                                            builder))
                                                    .executes(ctx -> createPortal(
                                                            ctx.getSource().getPlayerOrException(),
                                                            ctx.getSource().getServer(),
                                                            StringArgumentType.getString(ctx, "name"),
                                                            StringArgumentType.getString(ctx, "target"))))))
                            .then(Commands.literal("delete")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    PORTALS.names(), builder))
                                            .executes(ctx -> deletePortal(
                                                    ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "name")))))
                            .then(Commands.literal("list")
                                    .executes(ctx -> listPortals(ctx.getSource())))
                            .then(Commands.literal("info")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    PORTALS.names(), builder))
                                            .executes(ctx -> portalInfo(
                                                    ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "name")))))
                            .then(Commands.literal("tp")
                                    .then(Commands.argument("name", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                    PORTALS.names(), builder))
                                            .executes(ctx -> teleportToPortal(
                                                    ctx.getSource().getPlayerOrException(),
                                                    ctx.getSource().getServer(),
                                                    StringArgumentType.getString(ctx, "name")))))));
            });

        // Final start-up summary. The selection bridge is only probed for availability here, and
        // the message states that saved portals work without it.
        LobbyLog.state("READY",
                "Version: " + LobbyLog.modVersion(),
                "Minecraft: " + LobbyLog.minecraftVersion(),
                "Config directory: " + ConfigPaths.DIRECTORY,
                "WorldEdit: " + (WorldEditSelectionBridge.isAvailable()
                        ? "available"
                        : "not installed (saved portals still work)"));
    }

    /**
     * The kit is built from the command sender's own player, so /ls starterkit set fails from the
     * console at getPlayerOrException before reaching here.
     */
    private static int starterKitSet(CommandSourceStack source, MinecraftServer server, ServerPlayer player,
                                     String name, String dimension) {
        return starterKitOperation(source, STARTER_KITS.setFromPlayer(server, player, name, dimension));
    }

    /**
     * Loads the named kit onto the sender's own player, and the result is reported the same way as
     * the other kit operations.
     */
    private static int starterKitLoad(CommandSourceStack source, MinecraftServer server, ServerPlayer player,
                                      String name) {
        return starterKitOperation(source, STARTER_KITS.loadToPlayer(server, player, name));
    }

    /**
     * Gives the kit to the selected target, who can differ from the sender, so this subcommand
     * works from the console.
     */
    private static int starterKitGive(CommandSourceStack source, MinecraftServer server, String name,
                                      ServerPlayer target) {
        return starterKitOperation(source, STARTER_KITS.give(server, target, name));
    }

    /**
     * Turns a kit result into a Brigadier return value: 1 with a green message on success, 0 with
     * a red failure otherwise. Success goes through sendCommandMessage, so a player sender sees it
     * directly, while failures always use sendFailure.
     */
    private static int starterKitOperation(CommandSourceStack source, StarterKitManager.OperationResult result) {
        if (result.success()) {
            sendCommandMessage(source, Component.literal("§a" + result.message()));
            return 1;
        }
        source.sendFailure(Component.literal("§c" + result.message()));
        return 0;
    }

    /**
     * Prints a framed list of kits with dimension, active flag and occupied slot count. The return
     * value is the kit count, so an empty list returns 0 even though the command ran.
     */
    private static int starterKitList(CommandSourceStack source) {
        sendCommandMessage(source, Component.literal("§8§m----------------------------------------"));
        sendCommandMessage(source, Component.literal("§6§lLobby Systems Starter Kits §r§7[§f" + STARTER_KITS.size() + "§7]"));
        sendCommandMessage(source, Component.literal("§8§m----------------------------------------"));
        if (STARTER_KITS.size() == 0) {
            sendCommandMessage(source, Component.literal("§7Belum ada starter kit."));
        } else {
            for (Map.Entry<String, StarterKitManager.KitDefinition> entry : STARTER_KITS.entries()) {
                boolean active = STARTER_KITS.isActive(entry.getKey());
                sendCommandMessage(source, Component.literal("§8• §f" + entry.getKey()
                        + " §8-> §7" + entry.getValue().dimension
                        + " " + (active ? "§a[ACTIVE]" : "§8[INACTIVE]")
                        + " §8| §7slots: §f" + entry.getValue().occupiedSlots()));
            }
        }
        sendCommandMessage(source, Component.literal("§8§m----------------------------------------"));
        return STARTER_KITS.size();
    }

    /**
     * Looks the kit up with the raw name, but shows the name and checks activity with a trimmed,
     * lower-cased copy. For the input " Miner " the header shows miner.
     */
    private static int starterKitInfo(CommandSourceStack source, String name) {
        StarterKitManager.KitDefinition kit = STARTER_KITS.get(name);
        if (kit == null) {
            source.sendFailure(Component.literal("§cStarter kit '" + name + "' tidak ditemukan."));
            return 0;
        }
        String normalized = name.trim().toLowerCase();
        sendCommandMessage(source, Component.literal("§6§lStarter Kit: §f" + normalized));
        sendCommandMessage(source, Component.literal("§7Dimension: §f" + kit.dimension));
        sendCommandMessage(source, Component.literal("§7Status: " + (STARTER_KITS.isActive(normalized) ? "§aACTIVE" : "§8INACTIVE")));
        sendCommandMessage(source, Component.literal("§7Occupied slots: §f" + kit.occupiedSlots()));
        return 1;
    }

    /**
     * Shows whether the player has a recipient record for the dimension and which kit is currently
     * active there. It always returns 1, and a missing record is reported as not received rather
     * than as a failure.
     */
    private static int starterKitStatus(CommandSourceStack source, String dimension, ServerPlayer player) {
        StarterKitManager.RecipientRecord record = STARTER_KITS.recipient(player.getUUID(), dimension);
        String active = STARTER_KITS.activeForDimension(dimension);
        sendCommandMessage(source, Component.literal("§6§lStarter Kit Status"));
        sendCommandMessage(source, Component.literal("§7Player: §f" + player.getName().getString()));
        sendCommandMessage(source, Component.literal("§7Dimension: §f" + dimension));
        if (record == null) {
            sendCommandMessage(source, Component.literal("§7Status: §eNOT RECEIVED"));
        } else {
            sendCommandMessage(source, Component.literal("§7Status: §aRECEIVED"));
            sendCommandMessage(source, Component.literal("§7Kit received: §f" + record.kit));
            sendCommandMessage(source, Component.literal("§7Received at: §f" + record.receivedAt));
        }
        sendCommandMessage(source, Component.literal("§7Current active kit: §f" + (active == null ? "none" : active)));
        return 1;
    }

    /**
     * Clears the player's recipient record for the dimension. The success line is prefixed with
     * the player's name so the sender can tell whose record changed.
     */
    private static int starterKitReset(CommandSourceStack source, String dimension, ServerPlayer player) {
        StarterKitManager.OperationResult result = STARTER_KITS.resetRecipient(player.getUUID(), dimension);
        if (result.success()) {
            sendCommandMessage(source, Component.literal("§a" + player.getName().getString() + ": " + result.message()));
            return 1;
        }
        source.sendFailure(Component.literal("§c" + result.message()));
        return 0;
    }

    /**
     * The checks run in order. Already being in the lobby returns success with the in-lobby
     * message and no teleport, a held teleport lock returns 0, and unmet minimum play time returns
     * 0 with the wait message. Only when all of them pass is the current position captured and the
     * player sent to the lobby, so this path never captures a position taken inside the lobby.
     */
    private static int handleLobbyCommand(ServerPlayer player, MinecraftServer server) {
        ResourceKey<Level> lobby = lobbyKey();
        if (player.level().dimension().equals(lobby)) {
            player.sendSystemMessage(Component.literal(CONFIG.get().inLobbyMessage));
            return 1;
        }
        if (TELEPORTS.isLocked(player)) {
            player.sendSystemMessage(Component.literal("§eTeleport sebelumnya masih diproses. Tunggu sebentar lalu coba lagi."));
            return 0;
        }

        // The {time} placeholder in the wait message is replaced with formatDuration output; with
        // 125 seconds remaining the player sees 2m 5s.
        long remaining = SESSIONS.remainingSeconds(player.getUUID(), CONFIG.get().minimumPlaySeconds);
        if (remaining > 0) {
            player.sendSystemMessage(Component.literal(CONFIG.get().waitMessage
                    .replace("{time}", formatDuration(remaining))));
            return 0;
        }

        POSITIONS.captureCurrent(player);
        return teleportToLobby(player, server, true) ? 1 : 0;
    }

    /**
     * Reloads in the same order as start-up, but stops at the first failing step and returns 0;
     * managers reloaded before that step keep their new state. When every step succeeds it
     * reapplies gamemodes, gamerules and portal visuals to the running server and resends command
     * trees.
     */
    private static int reloadAll(MinecraftServer server, CommandSourceStack source) {
        LobbyLog.state("RELOAD START",
                "Config: " + ConfigPaths.CONFIG,
                "Portals: " + ConfigPaths.PORTALS,
                "Auth config: " + ConfigPaths.AUTH_CONFIG,
                "Auth rules: " + ConfigPaths.AUTH_RULES,
                "Player database: " + ConfigPaths.PLAYER);

        // Snapshot of the config in use, taken before load replaces it.
        LobbyConfig previous = CONFIG.get();
        if (!CONFIG.load()) {
            LobbyLog.state("RELOAD FAILED", "Reason: config.json gagal dibaca");
            source.sendFailure(Component.literal("§cLobby Systems: reload config gagal. Cek console untuk detail JSON."));
            return 0;
        }
        ResourceKey<Level> key;
        // lobbyKey() throws on an unparsable lobbyDimension. This catch turns that into a failure
        // message instead of an exception in the command, and puts the previous config back so
        // the tick and join callbacks never read the bad one.
        try {
            key = lobbyKey();
            // A parsable id can still name a dimension the server has not loaded; that case is
            // reported and the reload stops here.
            if (server.getLevel(key) == null) {
                source.sendFailure(Component.literal("§eConfig terbaca, tetapi lobbyDimension '"
                        + CONFIG.get().lobbyDimension + "' tidak sedang ter-load."));
                LobbyLog.state("RELOAD FAILED", "Reason: lobby dimension tidak ter-load",
                        "Lobby: " + CONFIG.get().lobbyDimension);
                return 0;
            }
        } catch (Exception e) {
            source.sendFailure(Component.literal("§cConfig terbaca, tetapi lobbyDimension tidak valid: "
                    + CONFIG.get().lobbyDimension));
            LobbyLog.state("RELOAD FAILED", "Reason: lobbyDimension tidak valid",
                    "Lobby: " + CONFIG.get().lobbyDimension);
            CONFIG.restore(previous);
            return 0;
        }

        // Auth is reloaded only after the lobby dimension has parsed and was found loaded, and
        // applyReload runs only when the auth load succeeded.
        if (!AUTH.load()) {
            source.sendFailure(Component.literal("§eConfig utama direload, tetapi auth config/rules/player database bermasalah. Cek console."));
            LobbyLog.state("RELOAD FAILED", "Reason: auth config/rules/player database gagal dibaca");
            return 0;
        }
        AUTH.applyReload(server);
        // Positions are reloaded and given the lobby key validated above, so the excluded
        // dimension follows a changed lobbyDimension.
        POSITIONS.load();
        POSITIONS.setExcludedDimension(key);
        boolean portalOk = PORTALS.load();
        if (!portalOk) {
            source.sendFailure(Component.literal("§eConfig utama direload, tetapi portals.json bermasalah. Cek console."));
            LobbyLog.state("RELOAD FAILED", "Reason: portals.json gagal dibaca");
            return 0;
        }
        // Visual repair runs right after a good portal load, so blocks for the new portal set are
        // placed even when a later step fails.
        int repairedPortalVisuals = PORTAL_VISUALS.repairAll(server, PORTALS, false);

        boolean gameModesOk = DIMENSION_GAMEMODES.load();
        if (!gameModesOk) {
            source.sendFailure(Component.literal("§eConfig utama direload, tetapi dimension/gamemodes.json bermasalah. Cek console."));
            LobbyLog.state("RELOAD FAILED", "Reason: dimension/gamemodes.json gagal dibaca");
            return 0;
        }
        // Calls applyToDimension for every configured dimension, so a changed mapping is pushed
        // out now rather than on the next join or dimension change.
        for (String dimension : DIMENSION_GAMEMODES.all().keySet()) {
            DIMENSION_GAMEMODES.applyToDimension(server, dimension);
        }
        logDimensionInventoryCompatibility();

        // Resends the command tree to every online player before the gamerule and kit steps. A
        // failure for one player is logged and the rest still get theirs.
        refreshCommandTrees(server);

        boolean gameRulesOk = DIMENSION_GAMERULES.load();
        if (!gameRulesOk) {
            source.sendFailure(Component.literal("§eConfig utama direload, tetapi dimension/gamerules.json bermasalah. Cek console."));
            LobbyLog.state("RELOAD FAILED", "Reason: dimension/gamerules.json gagal dibaca");
            return 0;
        }
        DimensionGameRuleManager.ApplySummary gameRuleSummary = DIMENSION_GAMERULES.applyAll(server);

        boolean starterKitsOk = STARTER_KITS.load();
        if (!starterKitsOk) {
            source.sendFailure(Component.literal("§estarterkit/list.json atau starterkit/recipients.json bermasalah. Cek console."));
            LobbyLog.state("RELOAD FAILED", "Reason: starterkit/list.json atau starterkit/recipients.json gagal dibaca");
            return 0;
        }

        // Only a player sender gets this summary. A console sender sees nothing on success besides
        // the RELOAD COMPLETE log block.
        if (source.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("§aLobby Systems direload. §7Lobby: §f"
                    + CONFIG.get().lobbyDimension + " §7| Minimum play: §f" + CONFIG.get().minimumPlaySeconds + "s §7| Portals: §f" + PORTALS.size()));
        }
        LobbyLog.state("RELOAD COMPLETE",
                "Lobby: " + CONFIG.get().lobbyDimension,
                "Minimum play: " + CONFIG.get().minimumPlaySeconds + "s",
                "Portals: " + PORTALS.size(),
                "Portal visual blocks restored: " + repairedPortalVisuals,
                "Dimension gamemodes: " + DIMENSION_GAMEMODES.all().size() + " (authoritative)",
                "Dimension gamerules: " + DIMENSION_GAMERULES.all().size()
                        + " dimensions / " + gameRuleSummary.applied() + " rules applied",
                "Starter kits: " + STARTER_KITS.size() + " / active dimensions: " + STARTER_KITS.activeCount(),
                "Player database: " + ConfigPaths.PLAYER,
                "Player positions lobby exclusion: active");
        return 1;
    }

    /**
     * A player sender gets the message as a system message. Other senders, such as the console,
     * get it through sendSuccess with broadcasting to operators turned off.
     */
    private static void sendCommandMessage(CommandSourceStack source, Component message) {
        if (source.getEntity() instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            source.sendSuccess(() -> message, false);
        }
    }

    /**
     * Number of rule lines shown on each page of the gamerule listing.
     */
    private static final int GAMERULES_PER_PAGE = 10;

    /**
     * Builds the full list from the gamerule registry, skipping rules not enabled for the level's
     * feature set and rules whose value cannot be read, sorts it by id, then prints one page. The
     * return value is the number of readable rules, not the number shown on the page.
     */
    private static int listGameRules(CommandSourceStack source, MinecraftServer server, String dimensionId, int requestedPage) {
        ServerLevel level = findLevel(server, dimensionId);
        if (level == null) {
            source.sendFailure(Component.literal("§cDimension '" + dimensionId + "' tidak ditemukan atau tidak ter-load."));
            return 0;
        }

        // Skipped rules are counted so the header can show how many were left out.
        List<GameRuleEntry> entries = new ArrayList<>();
        int skippedRules = 0;
        for (GameRule<?> rule : BuiltInRegistries.GAME_RULE) {
            try {
                if (!rule.isEnabled(level.enabledFeatures())) {
                    skippedRules++;
                    continue;
                }
                Identifier id = rule.getIdentifierWithFallback();
                entries.add(new GameRuleEntry(id.toString(), gameRuleValue(level, rule)));
            } catch (RuntimeException e) {
                // Skip rules that cannot be read instead of failing the whole listing.
                skippedRules++;
                LOGGER.warn("Unable to read gamerule '{}' for dimension '{}'; skipping it.",
                        safeGameRuleId(rule), level.dimension().identifier(), e);
            }
        }
        // Sorting by the string id gives the same page boundaries on every call for the same set
        // of rules.
        entries.sort(Comparator.comparing(GameRuleEntry::name));

        // Ceiling division with a floor of one page: 47 rules give (47 + 9) / 10 = 5 pages, and 0
        // rules still give 1 page, so the header never reads page 1 of 0.
        int totalPages = Math.max(1, (entries.size() + GAMERULES_PER_PAGE - 1) / GAMERULES_PER_PAGE);
        // Clamps the requested page into range, so asking for page 9 of 5 shows page 5. The max is
        // a second guard on top of the argument's minimum of 1.
        int page = Math.min(Math.max(1, requestedPage), totalPages);
        // For page 5 of 47 rules, start is 40 and end is min(50, 47) = 47, so the last page shows
        // 7 rules. With no rules both are 0 and the loop prints nothing.
        int start = (page - 1) * GAMERULES_PER_PAGE;
        int end = Math.min(start + GAMERULES_PER_PAGE, entries.size());

        sendCommandMessage(source, Component.literal("§8§m----------------------------------------"));
        sendCommandMessage(source, Component.literal(
                "§6§lLobby Systems Gamerules §r§7[§f" + page + "§7/§f" + totalPages + "§7]\n"
                        + "§7Dimension: §f" + level.dimension().identifier()
                        + " §8| §7Rules: §f" + entries.size()
                        + (skippedRules > 0 ? " §8| §7Skipped: §e" + skippedRules : "")));
        sendCommandMessage(source, Component.literal("§8§m----------------------------------------"));

        for (int i = start; i < end; i++) {
            GameRuleEntry entry = entries.get(i);
            // Green for true, red for false and yellow for any other value, such as a number.
            String valueColor = "true".equals(entry.value()) ? "§a" : "false".equals(entry.value()) ? "§c" : "§e";
            sendCommandMessage(source, Component.literal("§8• §f" + entry.name() + " §7= " + valueColor + entry.value()));
        }

        sendCommandMessage(source, Component.literal("§8§m----------------------------------------"));
        // A next-page hint appears whenever more pages follow, and the last-page note appears only
        // when there was more than one page.
        if (page < totalPages) {
            int next = page + 1;
            // The hint uses the same syntax as the registered list command, the bare dimension
            // followed by --page and a number.
            sendCommandMessage(source, Component.literal("§7Halaman selanjutnya: §f/ls gamerule " + level.dimension().identifier() + " --page " + next));
        } else if (page > 1) {
            sendCommandMessage(source, Component.literal("§7Halaman terakhir."));
        }
        return entries.size();
    }

    private record GameRuleEntry(String name, String value) {
    }

    /**
     * Binding the wildcard to T lets getGameRules().get accept the rule. String.valueOf turns a
     * null value into the text null instead of throwing.
     */
    private static <T> String gameRuleValue(ServerLevel level, GameRule<T> rule) {
        T value = level.getGameRules().get(rule);
        return String.valueOf(value);
    }

    /**
     * Used only in the warning path, where getIdentifierWithFallback may itself be what threw, so
     * it falls back to the rule's toString.
     */
    private static String safeGameRuleId(GameRule<?> rule) {
        try {
            return rule.getIdentifierWithFallback().toString();
        } catch (RuntimeException ignored) {
            return String.valueOf(rule);
        }
    }

    /**
     * Value suggestions depend on the rule typed earlier. Boolean rules offer true and false, any
     * other known rule offers only its default value, and an unknown id offers nothing.
     */
    private static CompletableFuture<Suggestions> suggestGameRuleValues(String ruleId, SuggestionsBuilder builder) {
        GameRule<?> rule = DimensionGameRuleManager.findRule(ruleId);
        if (rule != null && rule.valueClass() == Boolean.class) {
            return SharedSuggestionProvider.suggest(new String[]{"true", "false"}, builder);
        }
        if (rule != null) {
            return SharedSuggestionProvider.suggest(new String[]{String.valueOf(rule.defaultValue())}, builder);
        }
        return builder.buildFuture();
    }

    /**
     * Checks that the dimension is loaded and that the rule exists and is enabled there, applies
     * the text value to the live level, then stores the value read back from the level. If saving
     * fails, the change stays applied in memory and the command returns 0, as the failure message
     * states.
     */
    private static int setDimensionGameRule(CommandSourceStack source, MinecraftServer server, String dimensionId,
                                            String ruleId, String value) {
        ServerLevel level = findLevel(server, dimensionId);
        if (level == null) {
            source.sendFailure(Component.literal("§cDimension '" + dimensionId + "' tidak ditemukan atau tidak ter-load."));
            return 0;
        }

        GameRule<?> rule = DimensionGameRuleManager.findRule(ruleId);
        if (rule == null || !rule.isEnabled(level.enabledFeatures())) {
            source.sendFailure(Component.literal("§cGamerule '" + ruleId + "' tidak ditemukan/tersedia di dimension ini."));
            return 0;
        }

        if (!DimensionGameRuleManager.applySerialized(level, rule, value)) {
            source.sendFailure(Component.literal("§cValue '" + value + "' tidak valid untuk gamerule " + rule.getIdentifierWithFallback() + "."));
            return 0;
        }

        String normalizedDimension = level.dimension().identifier().toString();
        String normalizedRule = rule.getIdentifierWithFallback().toString();
        // The stored value is what the level reports after applying, serialized by the rule, not
        // the raw argument, so the file holds the rule's own text form.
        String actualValue = gameRuleValueUnchecked(level, rule);
        if (!DIMENSION_GAMERULES.set(normalizedDimension, normalizedRule, actualValue)) {
            source.sendFailure(Component.literal("§cGamerule sudah diterapkan di memory, tetapi gagal menyimpan dimension/gamerules.json."));
            return 0;
        }

        sendCommandMessage(source, Component.literal("§aGamerule dimension disimpan. §7"
                + normalizedDimension + " §8| §f" + normalizedRule + " §7= §f" + actualValue));
        LobbyLog.state("DIMENSION GAMERULE UPDATED",
                "Dimension: " + normalizedDimension,
                "Rule: " + normalizedRule,
                "Value: " + actualValue,
                "Persistent: yes");
        return 1;
    }

    /**
     * Resets the live rule to its default first, then removes any stored override. The command
     * succeeds either way; when no override existed, the message only notes it.
     */
    private static int resetDimensionGameRule(CommandSourceStack source, MinecraftServer server, String dimensionId, String ruleId) {
        ServerLevel level = findLevel(server, dimensionId);
        if (level == null) {
            source.sendFailure(Component.literal("§cDimension '" + dimensionId + "' tidak ditemukan atau tidak ter-load."));
            return 0;
        }

        GameRule<?> rule = DimensionGameRuleManager.findRule(ruleId);
        if (rule == null || !rule.isEnabled(level.enabledFeatures())) {
            source.sendFailure(Component.literal("§cGamerule '" + ruleId + "' tidak ditemukan/tersedia di dimension ini."));
            return 0;
        }

        resetGameRuleUnchecked(level, rule);
        String normalizedDimension = level.dimension().identifier().toString();
        String normalizedRule = rule.getIdentifierWithFallback().toString();
        boolean removed = DIMENSION_GAMERULES.remove(normalizedDimension, normalizedRule);
        String actualValue = gameRuleValueUnchecked(level, rule);
        sendCommandMessage(source, Component.literal("§aGamerule dimension di-reset ke default. §7"
                + normalizedDimension + " §8| §f" + normalizedRule + " §7= §f" + actualValue
                + (removed ? "" : " §8(config override sebelumnya tidak ada)")));
        LobbyLog.state("DIMENSION GAMERULE RESET",
                "Dimension: " + normalizedDimension,
                "Rule: " + normalizedRule,
                "Default: " + actualValue);
        return 1;
    }

    /**
     * Captures the wildcard as T so resetToDefault is called with a concrete type.
     */
    private static <T> void resetGameRuleUnchecked(ServerLevel level, GameRule<T> rule) {
        DimensionGameRuleManager.resetToDefault(level, rule);
    }

    /**
     * Same capture for serialize, which needs the value and the rule to share one type.
     */
    private static <T> String gameRuleValueUnchecked(ServerLevel level, GameRule<T> rule) {
        return rule.serialize(level.getGameRules().get(rule));
    }

    /**
     * Prints mappings sorted by dimension id. An empty map still returns 1, while a non-empty one
     * returns the mapping count.
     */
    private static int listDimensionGameModes(CommandSourceStack source) {
        Map<String, String> all = DIMENSION_GAMEMODES.all();
        if (all.isEmpty()) {
            sendCommandMessage(source, Component.literal(
                    "§eBelum ada gamemode dimension yang dikonfigurasi.\n§7Gunakan §f/ls gamemode set <dimension> <mode>"
            ));
            return 1;
        }
        sendCommandMessage(source, Component.literal("§6§lLobby Systems Dimension Gamemodes §r§7(" + all.size() + ") §8[authoritative]"));
        all.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sendCommandMessage(source, Component.literal(
                        "§8• §f" + entry.getKey() + " §7= §a" + entry.getValue()
                )));
        return all.size();
    }

    /**
     * parseMode only validates. What gets stored is the trimmed, lower-cased input, so " Creative
     * " is saved as creative. After a successful save the mapping is applied at once and the
     * number of affected players is reported.
     */
    private static int setDimensionGameMode(CommandSourceStack source, MinecraftServer server, String dimensionId, String rawMode) {
        ServerLevel level = findLevel(server, dimensionId);
        if (level == null) {
            source.sendFailure(Component.literal("§cDimension '" + dimensionId + "' tidak ditemukan atau tidak ter-load."));
            return 0;
        }
        if (DimensionGameModeManager.parseMode(rawMode) == null) {
            source.sendFailure(Component.literal("§cGamemode tidak valid. Pilih survival, creative, adventure, atau spectator."));
            return 0;
        }

        String normalizedDimension = level.dimension().identifier().toString();
        String normalizedMode = rawMode.trim().toLowerCase();
        if (!DIMENSION_GAMEMODES.set(normalizedDimension, normalizedMode)) {
            source.sendFailure(Component.literal("§cGagal menyimpan dimension/gamemodes.json. Cek console."));
            return 0;
        }
        int applied = DIMENSION_GAMEMODES.applyToDimension(server, normalizedDimension);
        sendCommandMessage(source, Component.literal("§aGamemode dimension disimpan. §7"
                + normalizedDimension + " §8→ §f" + normalizedMode + " §7| Player diterapkan sekarang: §f" + applied));
        LobbyLog.state("DIMENSION GAMEMODE UPDATED",
                "Dimension: " + normalizedDimension,
                "Gamemode: " + normalizedMode,
                "Players applied now: " + applied);
        return 1;
    }

    /**
     * No loaded-level check is done here, so a mapping can be removed for a dimension that is not
     * loaded. The id comes from IdentifierArgument, so it already carries a namespace when it is
     * matched.
     */
    private static int removeDimensionGameMode(CommandSourceStack source, String dimensionId) {
        if (!DIMENSION_GAMEMODES.remove(dimensionId)) {
            source.sendFailure(Component.literal("§cTidak ada mapping gamemode untuk dimension '" + dimensionId + "'."));
            return 0;
        }
        sendCommandMessage(source, Component.literal(
                "§aMapping gamemode dimension dihapus: §f" + dimensionId + "\n§7Player tidak diubah sampai berpindah dimension atau mapping baru dibuat."));
        LobbyLog.state("DIMENSION GAMEMODE REMOVED", "Dimension: " + dimensionId);
        return 1;
    }

    private static void logDimensionInventoryCompatibility() {
        if (!FabricLoader.getInstance().isModLoaded("dimensional-inventories")) {
            return;
        }

        LobbyLog.state("COMPATIBILITY WARNING",
                "Dimensional Inventories: detected",
                "Lobby Systems dimension gamemode management: authoritative / always enabled",
                "Lobby Systems will enforce dimension/gamemodes.json on join and dimension changes.",
                "Keep Dimensional Inventories pool gamemodes aligned (or disable its gamemode handling) to avoid conflicting transitions.");
    }

    /**
     * Each player is wrapped separately, so one failure cannot stop the others from receiving
     * their tree.
     */
    private static void refreshCommandTrees(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            try {
                server.getCommands().sendCommands(player);
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to refresh command tree for {} after config reload.", player.getGameProfile().name(), e);
            }
        }
    }

    /**
     * Validates the normalized name, then rejects an existing name and an unloaded target, then
     * builds the portal from the sender's current selection in the sender's current dimension.
     * Visual blocks are placed before saving. If create then fails, the blocks are cleared again,
     * so a rejected portal leaves nothing in the world.
     */
    private static int createPortal(ServerPlayer player, MinecraftServer server, String rawName, String rawTarget) {
        String name = PortalManager.normalizeName(rawName);
        // The pattern is checked after normalizeName, so it applies to the normalized form:
        // lower-case letters, digits, underscore and hyphen only.
        if (!name.matches("[a-z0-9_-]+")) {
            player.sendSystemMessage(Component.literal("§cNama portal hanya boleh berisi a-z, 0-9, _ dan -."));
            return 0;
        }
        if (PORTALS.get(name) != null) {
            player.sendSystemMessage(Component.literal("§cPortal '" + name + "' sudah ada. Hapus dulu dengan /ls portal delete " + name));
            return 0;
        }

        // The target is trimmed and only checked for being loaded. The string stored in the portal
        // is this trimmed input, not the level's canonical id.
        String targetId = rawTarget.trim();
        if (findLevel(server, targetId) == null) {
            player.sendSystemMessage(Component.literal("§cTarget dimension '" + targetId + "' tidak ditemukan atau tidak ter-load."));
            return 0;
        }

        try {
            WorldEditSelectionBridge.Selection s = WorldEditSelectionBridge.readSelection(player);
            // The axis is worked out from the selection and the player, then stored in the
            // definition and shown in the confirmation.
            String visualAxis = PORTAL_VISUALS.determineAxis(s, player);
            PortalDefinition portal = new PortalDefinition(
                    player.level().dimension().identifier().toString(),
                    new PortalPoint(s.minX(), s.minY(), s.minZ()),
                    new PortalPoint(s.maxX(), s.maxY(), s.maxZ()),
                    targetId,
                    "nether_portal",
                    visualAxis
            );
            int visualBlocks = PORTAL_VISUALS.applyInitial(player.level(), portal);
            if (!PORTALS.create(name, portal)) {
                PORTAL_VISUALS.clear(player.level(), portal);
                player.sendSystemMessage(Component.literal("§cPortal '" + name + "' sudah ada."));
                return 0;
            }

            // Suppresses detection for the creator for the check interval, with a floor of one
            // tick; an interval of 0 gives 1 tick.
            PORTALS.suppress(player.getUUID(), Math.max(1, CONFIG.get().portalCheckIntervalTicks));
            player.sendSystemMessage(Component.literal("§aPortal §f" + name + "§a dibuat. §7"
                    + portal.sourceDimension + " §8→ §f" + targetId
                    + "\n§dVisual portal aktif §7(" + visualBlocks + " blok, axis=" + visualAxis + ")."
                    + "\n§7Frame boleh block apa saja; selection harus hanya area dalam portal."));
            LobbyLog.state("PORTAL CREATED",
                    "Name: " + name,
                    "Source: " + portal.sourceDimension,
                    "Target: " + targetId,
                    "Visual: vanilla nether_portal",
                    "Axis: " + visualAxis,
                    "Visual blocks: " + visualBlocks);
            return 1;
        } catch (Exception e) {
            LOGGER.warn("Failed to create portal for {}", player.getUUID(), e);
            player.sendSystemMessage(Component.literal("§cGagal membuat portal: " + rootMessage(e)));
            return 0;
        }
    }

    /**
     * The definition is fetched before deleting so its region is still known when clearing
     * visuals. Visuals are cleared only when the source dimension is loaded; otherwise the portal
     * entry is removed and its blocks stay.
     */
    private static int deletePortal(CommandSourceStack source, String name) {
        String key = PortalManager.normalizeName(name);
        PortalDefinition existing = PORTALS.get(key);
        if (existing != null && PORTALS.delete(key)) {
            int cleared = 0;
            ServerLevel sourceLevel = findLevel(source.getServer(), existing.sourceDimension);
            if (sourceLevel != null) {
                cleared = PORTAL_VISUALS.clear(sourceLevel, existing);
            }
            // Copied into an effectively final local because the sendSuccess lambda cannot capture
            // cleared, which is reassigned above.
            int finalCleared = cleared;
            source.sendSuccess(() -> Component.literal("§aPortal §f" + key + "§a dihapus."
                    + (finalCleared > 0 ? " §7Visual dibersihkan: §f" + finalCleared + " blok." : "")), false);
            LobbyLog.state("PORTAL DELETED", "Name: " + key, "Visual blocks cleared: " + cleared);
            return 1;
        }
        source.sendFailure(Component.literal("§cPortal '" + key + "' tidak ditemukan."));
        return 0;
    }

    /**
     * An empty list returns 1 with a hint; otherwise the return value is the portal count. Each
     * portal line marks whether it has a nether portal visual.
     */
    private static int listPortals(CommandSourceStack source) {
        if (PORTALS.size() == 0) {
            source.sendSuccess(() -> Component.literal("§eBelum ada portal. Gunakan //wand lalu /ls portal create <nama> <target_dimension>."), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("§6Lobby Portals §7(" + PORTALS.size() + ")"), false);
        for (String name : PORTALS.names()) {
            PortalDefinition p = PORTALS.get(name);
            source.sendSuccess(() -> Component.literal("§e- §f" + name + " §7: " + p.sourceDimension + " §8→ §f" + p.targetDimension
                    + (p.hasNetherPortalVisual() ? " §d[visual]" : " §8[legacy/no visual]")), false);
        }
        return PORTALS.size();
    }

    /**
     * Prints the source, the region corners, the target and the visual axis for one portal, looked
     * up by its normalized name.
     */
    private static int portalInfo(CommandSourceStack source, String rawName) {
        String name = PortalManager.normalizeName(rawName);
        PortalDefinition p = PORTALS.get(name);
        if (p == null) {
            source.sendFailure(Component.literal("§cPortal '" + name + "' tidak ditemukan."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "§6Portal §f" + name
                        + "\n§7Source: §f" + p.sourceDimension
                        + "\n§7Region: §f(" + p.min.x + ", " + p.min.y + ", " + p.min.z + ") §7→ §f(" + p.max.x + ", " + p.max.y + ", " + p.max.z + ")"
                        + "\n§7Target: §f" + p.targetDimension
                        + "\n§7Visual: §f" + (p.hasNetherPortalVisual() ? "nether_portal (axis=" + p.visualAxis + ")" : "none / legacy")
        ), false);
        return 1;
    }

    /**
     * Admin jump to the centre of a portal's region in its source dimension, keeping the player's
     * current facing.
     */
    private static int teleportToPortal(ServerPlayer player, MinecraftServer server, String rawName) {
        String name = PortalManager.normalizeName(rawName);
        PortalDefinition p = PORTALS.get(name);
        if (p == null) {
            player.sendSystemMessage(Component.literal("§cPortal '" + name + "' tidak ditemukan."));
            return 0;
        }
        ServerLevel source = findLevel(server, p.sourceDimension);
        if (source == null) {
            player.sendSystemMessage(Component.literal("§cSource dimension portal tidak ditemukan: " + p.sourceDimension));
            return 0;
        }
        // A held lock returns 0 with no message, unlike the lobby and dimension commands.
        if (TELEPORTS.isLocked(player)) return 0;
        // The current position is saved before the jump. The suppression that follows has a
        // 200-tick floor, so a cooldown of 100 suppresses for 200 ticks and one of 300 suppresses
        // for 300.
        POSITIONS.captureCurrent(player);
        // Suppress portal detection so landing inside the portal does not trigger it right away.
        PORTALS.suppress(player.getUUID(), Math.max(CONFIG.get().portalCooldownTicks, 200));
        boolean ok = TELEPORTS.teleport(player, source, p.centerX(), p.centerY(), p.centerZ(), player.getYRot(), player.getXRot());
        if (ok) {
            player.sendSystemMessage(Component.literal("§aTeleport admin ke portal §f" + name + "§a."));
        }
        return ok ? 1 : 0;
    }

    /**
     * Called from the portal tick. It returns false only when a teleport lock is held; every other
     * outcome, including an unloaded target, a wait message or a failed teleport, returns true.
     */
    private static boolean activatePortal(ServerPlayer player, MinecraftServer server, String portalName, PortalDefinition portal) {
        if (TELEPORTS.isLocked(player)) return false;

        ResourceKey<Level> lobby = lobbyKey();
        ServerLevel target = findLevel(server, portal.targetDimension);
        if (target == null) {
            player.sendSystemMessage(Component.literal("§cPortal '" + portalName + "' tidak dapat digunakan: target dimension tidak ter-load."));
            LOGGER.warn("Portal {} target dimension {} is not loaded.", portalName, portal.targetDimension);
            return true;
        }

        // Entering the lobby from elsewhere follows the same minimum play time rule as /lobby. A
        // lobby-target portal used from inside the lobby skips this branch and goes through
        // teleportToDimension, which sends the player to the lobby spawn without the wait check.
        if (target.dimension().equals(lobby) && !player.level().dimension().equals(lobby)) {
            long remaining = SESSIONS.remainingSeconds(player.getUUID(), CONFIG.get().minimumPlaySeconds);
            if (remaining > 0) {
                player.sendSystemMessage(Component.literal(CONFIG.get().waitMessage
                        .replace("{time}", formatDuration(remaining))));
                return true;
            }
            POSITIONS.captureCurrent(player);
            return teleportToLobby(player, server, true);
        }

        // Both message flags are false, so errors inside teleportToDimension stay silent and only
        // this entry message is shown on success.
        int result = teleportToDimension(player, server, portal.targetDimension, false, false);
        if (result > 0) {
            player.sendSystemMessage(Component.literal("§aMemasuki portal §f" + portalName + "§a → §f" + portal.targetDimension));
        }
        return true;
    }

    /**
     * Sends lobby targets to the lobby spawn, treats the current dimension as success with no
     * move, and otherwise restores the player's saved position in the target or falls back to its
     * spawn. The two flags only control messages: sendMessage enables the normal ones, and either
     * flag enables the not-found error.
     */
    private static int teleportToDimension(ServerPlayer player, MinecraftServer server, String dimensionId, boolean sendMessage, boolean adminRequest) {
        ServerLevel target = findLevel(server, dimensionId.trim());
        if (target == null) {
            if (sendMessage || adminRequest) {
                player.sendSystemMessage(Component.literal("§cDimension '" + dimensionId + "' tidak ditemukan atau tidak ter-load."));
            }
            return 0;
        }

        ResourceKey<Level> key = target.dimension();
        ResourceKey<Level> lobby = lobbyKey();
        // A lobby target is handled before the same-dimension and lock checks, so it always goes
        // to the configured lobby coordinates and never to a saved lobby position.
        if (key.equals(lobby)) {
            POSITIONS.captureCurrent(player);
            boolean ok = teleportToLobby(player, server, false);
            if (ok && sendMessage) {
                player.sendSystemMessage(Component.literal("§aTeleport ke lobby pada posisi spawn yang dikonfigurasi."));
            }
            return ok ? 1 : 0;
        }

        // Already being in the target returns 1 without moving, so a repeated command or portal
        // use does not reset the player's position.
        if (player.level().dimension().equals(key)) {
            if (sendMessage) {
                player.sendSystemMessage(Component.literal("§eKamu sudah berada di dimension " + dimensionId + "."));
            }
            return 1;
        }
        if (TELEPORTS.isLocked(player)) {
            if (sendMessage) {
                player.sendSystemMessage(Component.literal("§eTeleport sebelumnya masih diproses. Tunggu sebentar lalu coba lagi."));
            }
            return 0;
        }

        // Because the same-dimension case returned above, this capture stores a position in a
        // different dimension from the one read on the next line.
        POSITIONS.captureCurrent(player);
        PlayerPosition saved = POSITIONS.get(player.getUUID(), key);
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        boolean returning;
        if (saved != null) {
            x = saved.x;
            y = saved.y;
            z = saved.z;
            yaw = saved.yaw;
            pitch = saved.pitch;
            returning = true;
        } else {
            // With no saved position, the target's respawn block is used, centred on x and z:
            // spawn (10, 64, -3) gives (10.5, 64, -2.5), and the player's current facing is kept.
            BlockPos spawn = target.getRespawnData().pos();
            x = spawn.getX() + 0.5;
            y = spawn.getY();
            z = spawn.getZ() + 0.5;
            yaw = player.getYRot();
            pitch = player.getXRot();
            returning = false;
        }

        boolean ok = TELEPORTS.teleport(player, target, x, y, z, yaw, pitch);
        if (!ok) return 0;

        // The gamemode is reapplied only after a successful teleport, so a failed move leaves the
        // current mode alone.
        DIMENSION_GAMEMODES.applyForPlayer(player, true);
        if (sendMessage) {
            player.sendSystemMessage(Component.literal(returning
                    ? "§aTeleport ke §f" + dimensionId + "§a pada posisi terakhirmu."
                    : "§aTeleport ke §f" + dimensionId + "§a. Belum ada posisi terakhir, jadi menggunakan spawn dimension."));
        }
        return 1;
    }

    /**
     * Moves a player into the lobby by setting the level and position directly instead of going
     * through the teleport coordinator. An invalid or unloaded lobby is logged, and the player is
     * left where they were loaded. The position in the loaded dimension is captured first, so
     * teleportToDimension can return the player there later.
     */
    public static void preparePlayerForInitialLogin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ResourceKey<Level> key;
        try {
            key = lobbyKey();
        } catch (Exception e) {
            LOGGER.error("Cannot prepare login lobby: invalid lobbyDimension {}", CONFIG.get().lobbyDimension, e);
            return;
        }
        ServerLevel target = server.getLevel(key);
        if (target == null) {
            LOGGER.error("Cannot prepare login lobby: dimension {} is not loaded/found.", CONFIG.get().lobbyDimension);
            return;
        }

        POSITIONS.captureCurrent(player);
        LobbyConfig c = CONFIG.get();
        ResourceKey<Level> previousDimension = player.level().dimension();

        // Switch the player's level before placement so the lobby is the initial world sent to the client.
        player.setServerLevel(target);
        // The player's game-mode handler is moved to the lobby level as well, so both refer to the
        // same level before the position is set.
        player.gameMode.setLevel(target);
        player.snapTo(c.lobbyX, c.lobbyY, c.lobbyZ, c.lobbyYaw, c.lobbyPitch);

        LobbyLog.state("PLAYER PRE-LOGIN PLACEMENT",
                "Player: " + player.getName().getString(),
                "Loaded from: " + previousDimension.identifier(),
                "Initial world sent to client: " + target.dimension().identifier(),
                "Position: [" + String.format("%.2f", c.lobbyX)
                        + ", " + String.format("%.2f", c.lobbyY)
                        + ", " + String.format("%.2f", c.lobbyZ) + "]",
                "Gamemode: " + DIMENSION_GAMEMODES.get(c.lobbyDimension));
    }

    /**
     * Package-visible entry to findLevel for other classes in the package, with the same
     * null-on-failure behaviour.
     */
    static ServerLevel findLevelForManager(MinecraftServer server, String dimensionId) {
        return findLevel(server, dimensionId);
    }

    /**
     * Trims the id, parses it into a dimension key and asks the server for that level. A malformed
     * id, a null id or an unloaded dimension each yield null, so callers only need a null check.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        try {
            Identifier id = Identifier.parse(dimensionId.trim());
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            return server.getLevel(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the lobby dimension from the current config on every call, so it follows reloads.
     * Nothing is caught here: an unparsable value throws, and reloadAll,
     * preparePlayerForInitialLogin and teleportToLobby catch that themselves.
     */
    private static ResourceKey<Level> lobbyKey() {
        Identifier id = Identifier.parse(CONFIG.get().lobbyDimension);
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Sends the player to the configured lobby coordinates and facing. An invalid or unloaded
     * lobby dimension is reported to the player, logged, and returns false. On success the
     * gamemode is reapplied, and the return message is sent only when sendMessage is true.
     */
    private static boolean teleportToLobby(ServerPlayer player, MinecraftServer server, boolean sendMessage) {
        ResourceKey<Level> key;
        try {
            key = lobbyKey();
        } catch (Exception e) {
            player.sendSystemMessage(Component.literal("§cLobby Systems: lobbyDimension tidak valid."));
            LOGGER.error("Invalid lobbyDimension: {}", CONFIG.get().lobbyDimension, e);
            return false;
        }
        ServerLevel target = server.getLevel(key);
        if (target == null) {
            player.sendSystemMessage(Component.literal("§cLobby Systems: dimensi lobby '" + CONFIG.get().lobbyDimension + "' tidak ditemukan."));
            LOGGER.error("Lobby dimension {} is not loaded/found.", CONFIG.get().lobbyDimension);
            return false;
        }
        LobbyConfig c = CONFIG.get();
        boolean ok = TELEPORTS.teleport(player, target, c.lobbyX, c.lobbyY, c.lobbyZ, c.lobbyYaw, c.lobbyPitch);
        if (ok) {
            DIMENSION_GAMEMODES.applyForPlayer(player, true);
        }
        if (ok && sendMessage) {
            player.sendSystemMessage(Component.literal(c.returnedMessage));
        }
        return ok;
    }

    /**
     * 125 seconds gives 2m 5s, 60 gives 1m 0s and 45 gives 45s; minutes are never split into
     * hours.
     */
    private static String formatDuration(long seconds) {
        long minutes = seconds / 60L;
        long secs = seconds % 60L;
        return minutes > 0 ? minutes + "m " + secs + "s" : secs + "s";
    }

    /**
     * Follows getCause down to the innermost exception and returns its message, or its simple
     * class name when the message is null or blank.
     */
    private static String rootMessage(Throwable e) {
        Throwable current = e;
        while (current.getCause() != null) current = current.getCause();
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }
}
