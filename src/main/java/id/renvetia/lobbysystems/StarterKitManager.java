/*
 * Stores named starter kits as per-slot JSON snapshots of a player's inventory, marks at most one
 * kit active per dimension, and hands out the active kit automatically the first time each player
 * is found in that dimension. Kits and the active mapping live in one JSON file, and per-player,
 * per-dimension delivery history lives in another; both are read and written through Gson. tick
 * must run every server tick: it notices joins and dimension switches, queues a check a short
 * delay later, and delivers only if the player is still in that dimension. Command-style
 * operations return an OperationResult carrying a success flag and a message.
 */
package id.renvetia.lobbysystems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class StarterKitManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path KITS_PATH = ConfigPaths.STARTER_KITS;
    private static final Path RECIPIENTS_PATH = ConfigPaths.STARTER_KIT_RECIPIENTS;
    /**
     * Ticks between detecting a join or dimension change and attempting the automatic delivery.
     */
    private static final int DELIVERY_DELAY_TICKS = 10;

    /**
     * Replaced as a whole on each successful kit load; a failed load leaves the previous object in
     * place.
     */
    private StarterKitConfig config = new StarterKitConfig();
    /**
     * Player UUID string -> normalized dimension -> record of the kit received there. The presence
     * of an entry is what blocks a repeat automatic delivery.
     */
    private final Map<String, Map<String, RecipientRecord>> recipients = new LinkedHashMap<>();
    /**
     * Normalized dimension seen on the last tick for each online player, used to detect switches.
     */
    private final Map<UUID, String> lastDimension = new LinkedHashMap<>();
    /**
     * Holds at most one queued job per player; scheduling again replaces the earlier job, so only
     * the latest dimension counts.
     */
    private final Map<UUID, PendingDelivery> pending = new LinkedHashMap<>();
    /**
     * Counter advanced once per tick call and used as the clock for due ticks.
     */
    private long tick;

    public boolean load() {
        // Both loads run even if the first fails, so one bad file does not keep the other from
        // loading.
        boolean kitsOk = loadKits();
        boolean recipientsOk = loadRecipients();
        return kitsOk && recipientsOk;
    }

    public boolean loadKits() {
        // A missing file starts empty and is written out immediately, so an editable file exists
        // on disk.
        if (!Files.exists(KITS_PATH)) {
            config = new StarterKitConfig();
            return saveKits();
        }
        try (Reader reader = Files.newBufferedReader(KITS_PATH)) {
            StarterKitConfig loaded = GSON.fromJson(reader, StarterKitConfig.class);
            // Gson yields null for an empty file. normalize then fills null maps and drops
            // unusable entries.
            config = loaded == null ? new StarterKitConfig() : loaded;
            config.normalize();
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to load {}. Keeping previous starter-kit config.", KITS_PATH, e);
            return false;
        }
    }

    public boolean loadRecipients() {
        if (!Files.exists(RECIPIENTS_PATH)) {
            recipients.clear();
            return saveRecipients();
        }
        try (Reader reader = Files.newBufferedReader(RECIPIENTS_PATH)) {
            // Parsed entry by entry so that a malformed record is skipped with a warning while the
            // rest still loads; non-object player values are skipped without a warning.
            JsonElement root = JsonParser.parseReader(reader);
            Map<String, Map<String, RecipientRecord>> loaded = new LinkedHashMap<>();
            if (root.isJsonObject()) {
                for (Map.Entry<String, JsonElement> playerEntry : root.getAsJsonObject().entrySet()) {
                    if (!playerEntry.getValue().isJsonObject()) {
                        continue;
                    }
                    Map<String, RecipientRecord> byDimension = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> dimensionEntry : playerEntry.getValue().getAsJsonObject().entrySet()) {
                        try {
                            RecipientRecord record = GSON.fromJson(dimensionEntry.getValue(), RecipientRecord.class);
                            if (record != null) {
                                // Dimension keys are normalized on load, so keys differing only in
                                // case or surrounding spaces collapse into one; the later entry
                                // overwrites the earlier.
                                byDimension.put(normalizeDimension(dimensionEntry.getKey()), record);
                            }
                        } catch (Exception ignored) {
                            LobbySystemsMod.LOGGER.warn("Skipping invalid starter-kit recipient entry for {} / {}", playerEntry.getKey(), dimensionEntry.getKey());
                        }
                    }
                    loaded.put(playerEntry.getKey(), byDimension);
                }
            }
            // The in-memory map is swapped only after the whole file has parsed, so an I/O or
            // top-level parse error keeps the previous recipients.
            recipients.clear();
            recipients.putAll(loaded);
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to load {}. Keeping previous starter-kit recipients.", RECIPIENTS_PATH, e);
            return false;
        }
    }

    public boolean saveKits() {
        try {
            // Creates the config folder on first save. Any I/O error is logged and reported as
            // false instead of being thrown.
            Files.createDirectories(KITS_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(KITS_PATH)) {
                GSON.toJson(config, writer);
            }
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to save {}", KITS_PATH, e);
            return false;
        }
    }

    public boolean saveRecipients() {
        try {
            Files.createDirectories(RECIPIENTS_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(RECIPIENTS_PATH)) {
                GSON.toJson(recipients, writer);
            }
            return true;
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to save {}", RECIPIENTS_PATH, e);
            return false;
        }
    }

    /**
     * Records the join dimension so tick does not see it as a switch, and queues a delivery check
     * for it.
     */
    public void onJoin(ServerPlayer player) {
        String dimension = dimensionOf(player);
        lastDimension.put(player.getUUID(), dimension);
        schedule(player.getUUID(), dimension);
    }

    public void onDisconnect(UUID uuid) {
        lastDimension.remove(uuid);
        // Dropping the queued job means a rejoin starts with a fresh delay.
        pending.remove(uuid);
    }

    public void tick(MinecraftServer server) {
        tick++;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            String dimension = dimensionOf(player);
            // A player absent from lastDimension (null previous) or in another dimension than on
            // the last tick gets a fresh delivery job.
            String previous = lastDimension.put(uuid, dimension);
            if (previous == null || !previous.equals(dimension)) {
                schedule(uuid, dimension);
            }
        }

        Iterator<Map.Entry<UUID, PendingDelivery>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDelivery> entry = iterator.next();
            PendingDelivery job = entry.getValue();
            // Example: a switch seen at tick 100 schedules due tick 110. The job is skipped
            // through tick 109 and processed at 110.
            if (job.dueTick > tick) {
                continue;
            }
            // The job is removed before the checks, so a player who went offline or moved on is
            // not retried; moving back schedules a new job.
            iterator.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !dimensionOf(player).equals(job.dimension)) {
                continue;
            }
            tryAutomaticDelivery(server, player, job.dimension);
        }
    }

    private void schedule(UUID uuid, String dimension) {
        pending.put(uuid, new PendingDelivery(dimension, tick + DELIVERY_DELAY_TICKS));
    }

    private void tryAutomaticDelivery(MinecraftServer server, ServerPlayer player, String dimension) {
        String normalized = normalizeDimension(dimension);
        String activeName = config.activeByDimension.get(normalized);
        // Returns quietly when the dimension has no active kit or the player already has a record
        // for it.
        if (activeName == null || hasReceived(player.getUUID(), normalized)) {
            return;
        }

        KitDefinition kit = config.kits.get(activeName);
        // Also catches an active mapping whose kit now belongs to another dimension. Such a
        // mapping is logged and left as it is.
        if (kit == null || !normalizeDimension(kit.dimension).equals(normalized)) {
            LobbySystemsMod.LOGGER.warn("Starter kit active mapping is invalid: {} -> {}", normalized, activeName);
            return;
        }

        DeliveryResult result = deliver(server, player, kit);
        // A failed decode writes no recipient record, so the next join or switch into this
        // dimension tries again.
        if (!result.success()) {
            return;
        }

        // The record stores the kit name and an ISO-8601 UTC timestamp from Instant, and the
        // history file is rewritten on every automatic delivery.
        recipients.computeIfAbsent(player.getUUID().toString(), ignored -> new LinkedHashMap<>())
                .put(normalized, new RecipientRecord(activeName, Instant.now().toString()));
        saveRecipients();

        LobbyLog.state("STARTER KIT DELIVERED",
                "Player: " + player.getName().getString() + " (" + player.getUUID() + ")",
                "Dimension: " + normalized,
                "Kit: " + activeName,
                "Items: " + result.itemStacks(),
                "Fallback/drop stacks: " + result.fallbackStacks()
        );
    }

    /**
     * Snapshots every non-empty slot of the player's inventory, with its index, into a kit bound
     * to the given dimension, overwriting any kit of the same name.
     */
    public OperationResult setFromPlayer(MinecraftServer server, ServerPlayer player, String rawName, String rawDimension) {
        String name = normalizeName(rawName);
        String dimension = normalizeDimension(rawDimension);
        if (name.isBlank()) {
            return OperationResult.fail("Nama starter kit tidak valid.");
        }
        if (dimension.isBlank()) {
            return OperationResult.fail("Dimension tidak valid.");
        }
        // The dimension must resolve to a level currently loaded on this server.
        if (server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension))) == null) {
            return OperationResult.fail("Dimension '" + dimension + "' tidak ditemukan atau tidak ter-load.");
        }

        List<SlotSnapshot> slots = new ArrayList<>();
        try {
            // RegistryOps lets the item codec encode registry-backed item data using the server's
            // registries.
            RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            Inventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                // getOrThrow turns a codec error into an exception, which is caught below, so no
                // partly built kit is stored.
                JsonElement encoded = ItemStack.MAP_CODEC.codec().encodeStart(ops, stack).getOrThrow();
                slots.add(new SlotSnapshot(slot, encoded));
            }
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to serialize starter kit '{}'", name, e);
            return OperationResult.fail("Gagal menyimpan ItemStack starter kit. Cek console.");
        }

        KitDefinition previous = config.kits.get(name);
        String previousDimension = previous == null ? null : normalizeDimension(previous.dimension);
        // Relevant only when the kit already existed: whether its old version was the active kit
        // for its old dimension.
        boolean wasActive = previousDimension != null && name.equals(config.activeByDimension.get(previousDimension));

        config.kits.put(name, new KitDefinition(dimension, slots));
        // Moving an active kit to another dimension drops its old active mapping, while re-saving
        // it in the same dimension keeps it active. Example: kit a, active for the overworld and
        // re-saved for the nether, leaves the overworld without an active kit and a stays
        // inactive.
        if (wasActive && !previousDimension.equals(dimension)) {
            config.activeByDimension.remove(previousDimension);
        }
        // The in-memory kit and mapping are already updated when the save is attempted.
        if (!saveKits()) {
            return OperationResult.fail("Gagal menyimpan starterkit/list.json.");
        }

        String status = name.equals(config.activeByDimension.get(dimension)) ? "ACTIVE" : "INACTIVE";
        if (wasActive && !previousDimension.equals(dimension)) {
            status = "INACTIVE (dipindahkan dari " + previousDimension + ")";
        }
        return OperationResult.ok("Starter kit '" + name + "' tersimpan untuk " + dimension + " dengan " + slots.size() + " slot berisi. Status: " + status + ".");
    }

    /**
     * Replaces the caller's inventory with an exact copy of the kit, slot by slot. Decoding
     * happens first, so a kit that fails to decode leaves the inventory untouched.
     */
    public OperationResult loadToPlayer(MinecraftServer server, ServerPlayer player, String rawName) {
        String name = normalizeName(rawName);
        KitDefinition kit = config.kits.get(name);
        if (kit == null) {
            return OperationResult.fail("Starter kit '" + name + "' tidak ditemukan.");
        }

        List<DecodedSlot> decoded;
        try {
            decoded = decode(server, kit);
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to decode starter kit '{}'", name, e);
            return OperationResult.fail("Gagal membaca ItemStack starter kit. Cek console.");
        }

        Inventory inventory = player.getInventory();
        // Any open container is closed before every slot is wiped. Snapshot slots outside the
        // current inventory size are skipped and not counted.
        player.closeContainer();
        inventory.clearContent();
        int loaded = 0;
        for (DecodedSlot slot : decoded) {
            if (slot.slot >= 0 && slot.slot < inventory.getContainerSize()) {
                inventory.setItem(slot.slot, slot.stack.copy());
                loaded++;
            }
        }
        inventory.setChanged();
        // broadcastChanges sends the edited slots to the client.
        player.inventoryMenu.broadcastChanges();
        return OperationResult.ok("Starter kit '" + name + "' dimuat ke inventory Anda (" + loaded + " slot berisi). Dimension: " + kit.dimension + ".");
    }

    public OperationResult activate(String rawName) {
        String name = normalizeName(rawName);
        KitDefinition kit = config.kits.get(name);
        if (kit == null) {
            return OperationResult.fail("Starter kit '" + name + "' tidak ditemukan.");
        }
        String dimension = normalizeDimension(kit.dimension);
        // put replaces whatever kit was active for that dimension, so there is at most one per
        // dimension. Re-activating the same kit is reported as already active.
        String previous = config.activeByDimension.put(dimension, name);
        if (!saveKits()) {
            return OperationResult.fail("Gagal menyimpan starterkit/list.json.");
        }
        if (name.equals(previous)) {
            return OperationResult.ok("Starter kit '" + name + "' sudah ACTIVE untuk " + dimension + ".");
        }
        return OperationResult.ok("Starter kit '" + name + "' sekarang ACTIVE untuk " + dimension + (previous == null ? "." : ". Kit sebelumnya: '" + previous + "' -> INACTIVE."));
    }

    public OperationResult deactivate(String rawName) {
        String name = normalizeName(rawName);
        KitDefinition kit = config.kits.get(name);
        if (kit == null) {
            return OperationResult.fail("Starter kit '" + name + "' tidak ditemukan.");
        }
        String dimension = normalizeDimension(kit.dimension);
        // Deactivating a kit that is not the active one changes nothing and still reports success.
        if (!name.equals(config.activeByDimension.get(dimension))) {
            return OperationResult.ok("Starter kit '" + name + "' sudah INACTIVE.");
        }

        config.activeByDimension.remove(dimension);
        if (!saveKits()) {
            return OperationResult.fail("Gagal menyimpan starterkit/list.json.");
        }
        return OperationResult.ok("Starter kit '" + name + "' sekarang INACTIVE. Dimension " + dimension + " tidak memiliki active starter kit.");
    }

    public OperationResult delete(String rawName) {
        String name = normalizeName(rawName);
        // Removing a kit also frees its dimension's active mapping if it held it; recipient
        // history is left unchanged.
        KitDefinition removed = config.kits.remove(name);
        if (removed == null) {
            return OperationResult.fail("Starter kit '" + name + "' tidak ditemukan.");
        }

        String dimension = normalizeDimension(removed.dimension);
        boolean wasActive = name.equals(config.activeByDimension.get(dimension));
        if (wasActive) {
            config.activeByDimension.remove(dimension);
        }
        if (!saveKits()) {
            return OperationResult.fail("Gagal menyimpan starterkit/list.json.");
        }
        return OperationResult.ok("Starter kit '" + name + "' dihapus" + (wasActive ? " dan active assignment untuk " + dimension + " dilepas." : "."));
    }

    /**
     * Hands a kit to a player whatever their dimension or the kit's active state, and records
     * nothing in recipient history.
     */
    public OperationResult give(MinecraftServer server, ServerPlayer target, String rawName) {
        String name = normalizeName(rawName);
        KitDefinition kit = config.kits.get(name);
        if (kit == null) {
            return OperationResult.fail("Starter kit '" + name + "' tidak ditemukan.");
        }
        DeliveryResult result = deliver(server, target, kit);
        if (!result.success()) {
            return OperationResult.fail("Gagal memberikan starter kit. Cek console.");
        }
        return OperationResult.ok("Starter kit '" + name + "' diberikan ke " + target.getName().getString() + ". Recipient history tidak diubah.");
    }

    /**
     * Adds the kit to the player's current items without clearing anything. Each stack goes back
     * to its saved slot when that slot is empty, and otherwise takes the fallback path below.
     */
    public DeliveryResult deliver(MinecraftServer server, ServerPlayer player, KitDefinition kit) {
        List<DecodedSlot> decoded;
        try {
            decoded = decode(server, kit);
        } catch (Exception e) {
            LobbySystemsMod.LOGGER.error("Failed to decode starter kit for delivery", e);
            return new DeliveryResult(false, 0, 0);
        }

        Inventory inventory = player.getInventory();
        int itemStacks = 0;
        int fallbackStacks = 0;
        for (DecodedSlot decodedSlot : decoded) {
            ItemStack stack = decodedSlot.stack.copy();
            if (stack.isEmpty()) {
                continue;
            }
            itemStacks++;
            if (decodedSlot.slot >= 0 && decodedSlot.slot < inventory.getContainerSize() && inventory.getItem(decodedSlot.slot).isEmpty()) {
                inventory.setItem(decodedSlot.slot, stack);
                continue;
            }

            // Original slot is taken or out of range: add anywhere, drop whatever does not fit.
            fallbackStacks++;
            // Inventory.add shrinks the stack by what it places, so whatever is left afterwards is
            // the overflow. fallbackStacks counts stacks that missed their slot, whether or not
            // part of them was dropped.
            inventory.add(stack);
            if (!stack.isEmpty()) {
                player.drop(stack, false);
            }
        }

        inventory.setChanged();
        player.inventoryMenu.broadcastChanges();
        return new DeliveryResult(true, itemStacks, fallbackStacks);
    }

    /**
     * Decodes every snapshot with the server's registries. The first invalid stack throws and
     * aborts the whole kit, and stacks that decode as empty are left out.
     */
    private List<DecodedSlot> decode(MinecraftServer server, KitDefinition kit) {
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        List<DecodedSlot> decoded = new ArrayList<>();
        for (SlotSnapshot snapshot : kit.inventory) {
            ItemStack stack = ItemStack.MAP_CODEC.codec().parse(ops, snapshot.stack).getOrThrow();
            if (!stack.isEmpty()) {
                decoded.add(new DecodedSlot(snapshot.slot, stack));
            }
        }
        return decoded;
    }

    public boolean hasReceived(UUID uuid, String rawDimension) {
        Map<String, RecipientRecord> byDimension = recipients.get(uuid.toString());
        // Dimension text is normalized before lookup to match how keys are stored.
        return byDimension != null && byDimension.containsKey(normalizeDimension(rawDimension));
    }

    public RecipientRecord recipient(UUID uuid, String rawDimension) {
        Map<String, RecipientRecord> byDimension = recipients.get(uuid.toString());
        return byDimension == null ? null : byDimension.get(normalizeDimension(rawDimension));
    }

    /**
     * Missing history is reported as success without writing anything. A per-player map left empty
     * is removed, so the file keeps no empty objects.
     */
    public OperationResult resetRecipient(UUID uuid, String rawDimension) {
        String dimension = normalizeDimension(rawDimension);
        Map<String, RecipientRecord> byDimension = recipients.get(uuid.toString());
        if (byDimension == null || byDimension.remove(dimension) == null) {
            return OperationResult.ok("Player belum memiliki recipient history untuk " + dimension + ".");
        }
        if (byDimension.isEmpty()) {
            recipients.remove(uuid.toString());
        }
        if (!saveRecipients()) {
            return OperationResult.fail("Gagal menyimpan starterkit/recipients.json.");
        }
        return OperationResult.ok("Recipient history untuk " + dimension + " sudah di-reset.");
    }

    public KitDefinition get(String rawName) {
        return config.kits.get(normalizeName(rawName));
    }

    public String activeForDimension(String rawDimension) {
        return config.activeByDimension.get(normalizeDimension(rawDimension));
    }

    public boolean isActive(String rawName) {
        String name = normalizeName(rawName);
        KitDefinition kit = config.kits.get(name);
        return kit != null && name.equals(config.activeByDimension.get(normalizeDimension(kit.dimension)));
    }

    public List<String> names() {
        // Sorted by kit name, independent of insertion order.
        return config.kits.keySet().stream().sorted().toList();
    }

    public List<Map.Entry<String, KitDefinition>> entries() {
        return config.kits.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).toList();
    }

    public int size() {
        return config.kits.size();
    }

    public int activeCount() {
        return config.activeByDimension.size();
    }

    private static String dimensionOf(ServerPlayer player) {
        // Uses the same lower-cased form as stored keys, so comparisons with config dimensions
        // match.
        return normalizeDimension(player.level().dimension().identifier().toString());
    }

    private static String normalizeName(String raw) {
        // Trimmed and lower-cased, so kit names are case-insensitive. Null becomes empty, which
        // callers treat as invalid or not found.
        return raw == null ? "" : raw.trim().toLowerCase();
    }

    private static String normalizeDimension(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase();
    }

    /**
     * Gson-mapped shape of the kits file: dimension -> active kit name, and kit name ->
     * definition.
     */
    public static final class StarterKitConfig {
        public Map<String, String> activeByDimension = new LinkedHashMap<>();
        public Map<String, KitDefinition> kits = new LinkedHashMap<>();

        /**
         * Repairs data read from disk. Null maps become empty, kit names and dimensions are
         * normalized, and blank-named or null kits are dropped; of two names differing only in
         * case, the later one wins.
         */
        void normalize() {
            if (activeByDimension == null) {
                activeByDimension = new LinkedHashMap<>();
            }
            if (kits == null) {
                kits = new LinkedHashMap<>();
            }
            Map<String, KitDefinition> normalizedKits = new LinkedHashMap<>();
            for (Map.Entry<String, KitDefinition> entry : kits.entrySet()) {
                String name = normalizeName(entry.getKey());
                KitDefinition kit = entry.getValue();
                if (name.isBlank() || kit == null) {
                    continue;
                }
                kit.dimension = normalizeDimension(kit.dimension);
                if (kit.inventory == null) {
                    kit.inventory = new ArrayList<>();
                }
                normalizedKits.put(name, kit);
            }
            kits = normalizedKits;

            // Keep only active mappings that point to an existing kit of the same dimension.
            Map<String, String> normalizedActive = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : activeByDimension.entrySet()) {
                String dimension = normalizeDimension(entry.getKey());
                String name = normalizeName(entry.getValue());
                KitDefinition kit = kits.get(name);
                if (kit != null && normalizeDimension(kit.dimension).equals(dimension)) {
                    normalizedActive.put(dimension, name);
                }
            }
            activeByDimension = normalizedActive;
        }
    }

    /**
     * The dimension a kit belongs to and its slot snapshots; the no-argument constructor gives
     * Gson empty defaults.
     */
    public static final class KitDefinition {
        public String dimension;
        public List<SlotSnapshot> inventory;

        public KitDefinition() {
            this("", new ArrayList<>());
        }

        public KitDefinition(String dimension, List<SlotSnapshot> inventory) {
            this.dimension = dimension;
            this.inventory = inventory;
        }

        public int occupiedSlots() {
            return inventory == null ? 0 : inventory.size();
        }
    }

    /**
     * One occupied inventory slot: its index and the item as encoded to JSON by the item codec.
     */
    public static final class SlotSnapshot {
        public int slot;
        public JsonElement stack;

        public SlotSnapshot() {
        }

        public SlotSnapshot(int slot, JsonElement stack) {
            this.slot = slot;
            this.stack = stack;
        }
    }

    /**
     * Which kit a player received in a dimension, and when, as ISO-8601 text.
     */
    public static final class RecipientRecord {
        public String kit;
        public String receivedAt;

        public RecipientRecord() {
        }

        public RecipientRecord(String kit, String receivedAt) {
            this.kit = kit;
            this.receivedAt = receivedAt;
        }
    }

    /**
     * A queued automatic delivery check: the target dimension and the tick count at which it
     * becomes due.
     */
    private record PendingDelivery(String dimension, long dueTick) {
    }

    private record DecodedSlot(int slot, ItemStack stack) {
    }

    /**
     * itemStacks counts every non-empty stack handed out; fallbackStacks counts those that could
     * not use their saved slot.
     */
    public record DeliveryResult(boolean success, int itemStacks, int fallbackStacks) {
    }

    /**
     * Returned by command-style operations, with a message meant for the player who ran them.
     */
    public record OperationResult(boolean success, String message) {
        static OperationResult ok(String message) {
            return new OperationResult(true, message);
        }

        static OperationResult fail(String message) {
            return new OperationResult(false, message);
        }
    }
}
