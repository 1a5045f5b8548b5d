/*
 * Links the dungeon mod with the Epic Fight mod in two ways. It keeps players in Epic Fight combat
 * mode while they stand on their recorded dungeon floor, and it turns an item dump into Epic Fight
 * weapon capability JSON files. Combat-mode calls go through reflection, with the looked-up
 * methods cached in static fields, so nothing here links against Epic Fight at compile time.
 * Generation reads item_dump.json and picks a weapon type per item from per-item overrides, item
 * tags or keyword rules. It limits that choice to types the Epic Fight jar declares, then writes
 * the JSON both into the project resources and a preview folder. Both config files are read once
 * into static caches and reused for the rest of the run.
 */
package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.registry.GrandiaTags;

public final class GrandiaEpicFightCompat {
    /**
     * Pretty printing and disabled HTML escaping keep the generated files readable. Gson's default
     * of dropping null fields is what lets WeaponAttributes leave out armor_negation or
     * max_strikes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path ITEM_DUMP_FILE = CONFIG_DIR.resolve("item_dump.json");
    private static final Path MAPPING_CONFIG_FILE = CONFIG_DIR.resolve("epicfight_weapon_mapping.json");
    private static final Path MODE_LOCK_CONFIG_FILE = CONFIG_DIR.resolve("epicfight_mode_lock.json");
    /**
     * Preview copies land under the game directory, apart from the resources root that
     * resourcesRoot derives.
     */
    private static final Path PREVIEW_DIR = FMLPaths.GAMEDIR.get().resolve("generated").resolve("grandia_epicfight_capabilities");

    /**
     * Fallback set of weapon types, used when the Epic Fight jar can't be found or yields no
     * readable types. Names absent here, such as hammer or greataxe, make chooseAvailable move on
     * to later candidates.
     */
    private static final Set<String> DEFAULT_AVAILABLE_TYPES = Set.of(
            "axe", "bokken", "bow", "crossbow", "dagger", "fist", "greatsword",
            "hoe", "longsword", "mace", "pickaxe", "shield", "shovel", "spear",
            "staff", "sword", "tachi", "trident", "uchigatana"
    );
    /**
     * Filled lazily by mappingConfig and modeLockConfig and never cleared, so edits to the JSON
     * files take effect only after a restart.
     */
    private static EpicFightMappingConfig cachedMapping;
    private static ModeLockConfig cachedModeLockConfig;
    /**
     * Boxed so that null can mean not yet checked; the mod list answer is cached after the first
     * call.
     */
    private static Boolean epicFightLoaded;
    /**
     * Reflective handles into Epic Fight, resolved on first use. The two patch methods are looked
     * up on the runtime class of the first patch object seen and are reused for every later call.
     */
    private static Method getServerPlayerPatchMethod;
    private static Method isEpicFightModeMethod;
    private static Method toEpicFightModeMethod;
    /**
     * Per-player game time before which the mode-lock message may not be shown again.
     */
    private static final Map<UUID, Long> NEXT_MODE_LOCK_MESSAGE = new ConcurrentHashMap<>();

    private GrandiaEpicFightCompat() {
    }

    public static boolean isEpicFightLoaded() {
        if (epicFightLoaded == null) {
            epicFightLoaded = ModList.get().isLoaded("epicfight");
        }
        return epicFightLoaded;
    }

    public static boolean isForceCombatModeEnabled() {
        return modeLockConfig().force_epicfight_combat_mode;
    }

    /**
     * A player counts as inside only when alive and standing at a position that maps to a floor
     * above zero within the dungeon bounds. The floor stored in player data must also equal that
     * position's floor, so a player on a floor that was never recorded is not forced.
     */
    public static boolean isPlayerInGrandiaDungeon(ServerPlayer player) {
        if (player == null || !player.isAlive()) {
            return false;
        }
        int actualFloor = GrandiaDungeonGenerator.getFloorForPos(player.blockPosition());
        return actualFloor > 0
                && GrandiaDungeonGenerator.isInsideDungeon(player.blockPosition())
                && GrandiaPlayerData.getFloor(player.getUUID()) == actualFloor;
    }

    public static void forceCombatMode(ServerPlayer player) {
        forceCombatMode(player, false);
    }

    /**
     * Does nothing unless the lock is enabled, Epic Fight is loaded and the player is on their
     * recorded dungeon floor. A null patch or a non-Boolean mode answer also ends the call
     * quietly. Only a player found outside combat mode is switched, synced and optionally told.
     * Reflection and linkage failures are logged rather than thrown, so a changed Epic Fight API
     * can't crash the caller.
     */
    public static void forceCombatMode(ServerPlayer player, boolean showMessage) {
        if (!isForceCombatModeEnabled() || !isEpicFightLoaded() || !isPlayerInGrandiaDungeon(player)) {
            return;
        }
        try {
            Object patch = serverPlayerPatch(player);
            if (patch == null) {
                return;
            }
            Boolean alreadyCombat = isEpicFightMode(patch);
            if (alreadyCombat == null || alreadyCombat) {
                return;
            }
            toEpicFightMode(patch);
            syncCombatMode(player);
            if (showMessage) {
                maybeShowModeLockMessage(player);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to force Epic Fight combat mode.", exception);
        }
    }

    /**
     * Returns true when the caller should cancel a mode switch, which happens when the same three
     * conditions as in forceCombatMode hold; the player is then pushed back into combat mode with
     * the rate-limited message. False means the switch may go ahead.
     */
    public static boolean preventModeSwitch(ServerPlayer player) {
        if (!isForceCombatModeEnabled() || !isEpicFightLoaded() || !isPlayerInGrandiaDungeon(player)) {
            return false;
        }
        forceCombatMode(player, true);
        return true;
    }

    public static void syncCombatMode(ServerPlayer player) {
        // Intentionally a no-op.
    }

    /**
     * Looks up the capability accessor by class name, and invoke gets null as its receiver because
     * the method is static.
     */
    private static Object serverPlayerPatch(ServerPlayer player) throws ReflectiveOperationException {
        if (getServerPlayerPatchMethod == null) {
            Class<?> capabilitiesClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            getServerPlayerPatchMethod = capabilitiesClass.getMethod("getServerPlayerPatch", ServerPlayer.class);
        }
        return getServerPlayerPatchMethod.invoke(null, player);
    }

    private static Boolean isEpicFightMode(Object patch) throws ReflectiveOperationException {
        if (isEpicFightModeMethod == null) {
            isEpicFightModeMethod = patch.getClass().getMethod("isEpicFightMode");
        }
        Object result = isEpicFightModeMethod.invoke(patch);
        // Any non-Boolean result, null included, becomes null, which forceCombatMode treats as a
        // reason to leave the player alone.
        return result instanceof Boolean value ? value : null;
    }

    private static void toEpicFightMode(Object patch) throws ReflectiveOperationException {
        if (toEpicFightModeMethod == null) {
            toEpicFightModeMethod = patch.getClass().getMethod("toEpicFightMode", boolean.class);
        }
        toEpicFightModeMethod.invoke(patch, true);
    }

    /**
     * Rate-limits the notice per player: once it is shown, the next one is allowed 80 game ticks
     * later. Example: shown at tick 1000, calls from 1000 through 1079 stay silent and a call at
     * 1080 shows it again.
     */
    private static void maybeShowModeLockMessage(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long next = NEXT_MODE_LOCK_MESSAGE.get(player.getUUID());
        if (next != null && now < next) {
            return;
        }
        NEXT_MODE_LOCK_MESSAGE.put(player.getUUID(), now + 80L);
        // The true flag sends the text to the action bar instead of chat.
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.epicfight_combat_only"), true);
    }

    /**
     * Runs the generation pipeline and reports counts. An item written to both targets raises both
     * generated and preview. Items that fail a filter raise skipped, while an item whose write
     * throws only adds a warning. Early returns leave resourcesRoot null in the result.
     */
    public static GenerationResult generateCapabilities() {
        var epicFightJar = findEpicFightJar();
        if (epicFightJar.isEmpty()) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Epic Fight jar not found in run/mods. Skipping capability generation.");
            return new GenerationResult(0, 0, 0, List.of("Epic Fight jar not found in run/mods."), MAPPING_CONFIG_FILE, null, PREVIEW_DIR);
        }

        EpicFightMappingConfig config = mappingConfig();
        if (!config.enabled) {
            return new GenerationResult(0, 0, 0, List.of("epicfight_weapon_mapping.json is disabled."), MAPPING_CONFIG_FILE, null, PREVIEW_DIR);
        }

        List<DumpItem> items = readDumpItems();
        Set<String> availableTypes = readAvailableTypes(epicFightJar.get());
        // An empty set would make chooseAvailable reject every candidate, so the defaults stand in
        // for it.
        if (availableTypes.isEmpty()) {
            availableTypes = new LinkedHashSet<>(DEFAULT_AVAILABLE_TYPES);
        }

        Path resourcesRoot = resourcesRoot();
        List<String> warnings = new ArrayList<>();
        int generated = 0;
        int preview = 0;
        int skipped = 0;

        for (DumpItem item : items) {
            // Null entries, non-weapons and anything flagged as armor are dropped before any
            // lookup.
            if (item == null || !item.is_weapon || item.is_armor) {
                skipped++;
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(item.id);
            // Items listed in the dump but missing from the running registry are reported instead
            // of written.
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                warnings.add("Skipping unknown item id: " + item.id);
                skipped++;
                continue;
            }
            WeaponMapping mapping = mappingFor(item, config, availableTypes);
            if (mapping == null || mapping.weapon_type == null || mapping.weapon_type.isBlank()) {
                warnings.add("No Epic Fight capability mapping for " + item.id);
                skipped++;
                continue;
            }
            // The type is already normalized by chooseAvailable, so it has no epicfight: prefix;
            // capabilityJson adds the prefix back.
            String json = capabilityJson(mapping.weapon_type, item);
            String namespace = id.getNamespace();
            String path = id.getPath();
            // When another mod's jar already ships
            // data/<namespace>/capabilities/weapons/<path>.json, nothing is written for that item.
            if (config.skip_existing_mod_capabilities && hasExistingModCapability(id, epicFightJar.get())) {
                skipped++;
                continue;
            }
            try {
                if (config.generate_embedded_resources) {
                    // Example: examplemod:frost_blade becomes
                    // data/examplemod/capabilities/weapons/frost_blade.json under the resources
                    // root.
                    Path target = resourcesRoot.resolve("data").resolve(namespace).resolve("capabilities").resolve("weapons").resolve(path + ".json");
                    writeUtf8(target, json);
                    generated++;
                }
                if (config.generate_preview_files) {
                    Path target = PREVIEW_DIR.resolve("data").resolve(namespace).resolve("capabilities").resolve("weapons").resolve(path + ".json");
                    writeUtf8(target, json);
                    preview++;
                }
            } catch (IOException exception) {
                warnings.add("Failed to write capability for " + item.id + ": " + exception.getMessage());
                GrandiaDungeons.LOGGER.warn("[Grandia] Failed to write Epic Fight capability for {}.", item.id, exception);
            }
        }

        try {
            // Writing back saves the normalized config, so a first run creates the file with the
            // default rules and an empty items map.
            writeMappingConfig(config);
        } catch (IOException exception) {
            warnings.add("Failed to write epicfight_weapon_mapping.json: " + exception.getMessage());
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to write epicfight_weapon_mapping.json.", exception);
        }

        GrandiaDungeons.LOGGER.info(
                "[Grandia] Epic Fight capability generation: generated={}, preview={}, skipped={}",
                generated, preview, skipped
        );
        return new GenerationResult(generated, preview, skipped, warnings, MAPPING_CONFIG_FILE, resourcesRoot, PREVIEW_DIR);
    }

    /**
     * Resolves the weapon type one item would get. It rereads item_dump.json and rescans the Epic
     * Fight jar on every call. It returns empty for blank ids, for ids not listed as non-armor
     * weapons, and for items no rule maps.
     */
    public static Optional<String> fightingStyle(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.empty();
        }
        DumpItem dumpItem = readDumpItems().stream()
                .filter(item -> Objects.equals(item.id, itemId) && item.is_weapon && !item.is_armor)
                .findFirst()
                .orElse(null);
        if (dumpItem == null) {
            return Optional.empty();
        }
        var jar = findEpicFightJar();
        // With no jar the defaults apply; a jar that yields no types also falls back to the
        // defaults on the next line.
        Set<String> types = jar.map(GrandiaEpicFightCompat::readAvailableTypes).orElseGet(() -> new LinkedHashSet<>(DEFAULT_AVAILABLE_TYPES));
        WeaponMapping mapping = mappingFor(dumpItem, mappingConfig(), types.isEmpty() ? DEFAULT_AVAILABLE_TYPES : types);
        return mapping == null ? Optional.empty() : Optional.ofNullable(mapping.weapon_type);
    }

    /**
     * Example: " EpicFight:Tachi " normalizes to tachi and yields
     * tooltip.grandia_dungeons.fighting_style.tachi; null or blank input yields an empty string.
     */
    public static String styleTranslationKey(String type) {
        String normalized = normalizeType(type);
        if (normalized.isBlank()) {
            return "";
        }
        return "tooltip.grandia_dungeons.fighting_style." + normalized;
    }

    /**
     * Reads the mapping once. A missing file, or a read or parse error, leaves the defaults in
     * place, and normalization runs in every case before the result is returned. The file is not
     * written here; generateCapabilities writes it.
     */
    private static EpicFightMappingConfig mappingConfig() {
        if (cachedMapping != null) {
            return cachedMapping;
        }
        try {
            Files.createDirectories(CONFIG_DIR);
            if (Files.exists(MAPPING_CONFIG_FILE)) {
                try (Reader reader = Files.newBufferedReader(MAPPING_CONFIG_FILE, StandardCharsets.UTF_8)) {
                    cachedMapping = GSON.fromJson(reader, EpicFightMappingConfig.class);
                }
            }
        } catch (IOException | JsonParseException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read epicfight_weapon_mapping.json. Using defaults.", exception);
        }
        if (cachedMapping == null) {
            cachedMapping = defaultMappingConfig();
        }
        normalizeMappingConfig(cachedMapping);
        return cachedMapping;
    }

    private static void writeMappingConfig(EpicFightMappingConfig config) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        try (Writer writer = Files.newBufferedWriter(MAPPING_CONFIG_FILE, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }

    /**
     * Unlike the mapping config, this one is written back after every successful read, so the file
     * is created with its defaults on first use. If reading or writing fails, in-memory defaults
     * are used.
     */
    private static ModeLockConfig modeLockConfig() {
        if (cachedModeLockConfig != null) {
            return cachedModeLockConfig;
        }
        try {
            Files.createDirectories(CONFIG_DIR);
            if (Files.exists(MODE_LOCK_CONFIG_FILE)) {
                try (Reader reader = Files.newBufferedReader(MODE_LOCK_CONFIG_FILE, StandardCharsets.UTF_8)) {
                    cachedModeLockConfig = GSON.fromJson(reader, ModeLockConfig.class);
                }
            }
            if (cachedModeLockConfig == null) {
                cachedModeLockConfig = new ModeLockConfig();
            }
            normalizeModeLockConfig(cachedModeLockConfig);
            writeModeLockConfig(cachedModeLockConfig);
        } catch (IOException | JsonParseException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read epicfight_mode_lock.json. Using defaults.", exception);
            cachedModeLockConfig = new ModeLockConfig();
            normalizeModeLockConfig(cachedModeLockConfig);
        }
        return cachedModeLockConfig;
    }

    private static void normalizeModeLockConfig(ModeLockConfig config) {
        if (config == null) {
            cachedModeLockConfig = new ModeLockConfig();
        }
    }

    private static void writeModeLockConfig(ModeLockConfig config) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        try (Writer writer = Files.newBufferedWriter(MODE_LOCK_CONFIG_FILE, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }

    /**
     * Builds the keyword lists that mappingFor matches against the item id and display name. Keys
     * are rule categories, not always Epic Fight type names: katana, scythe and hammer are turned
     * into real types by the candidate lists in mappingFor.
     */
    private static EpicFightMappingConfig defaultMappingConfig() {
        EpicFightMappingConfig config = new EpicFightMappingConfig();
        config.rules.put("dagger", List.of("dagger", "knife", "dirk", "shortblade", "athame", "sai", "chakram"));
        config.rules.put("katana", List.of("katana", "tachi", "nodachi", "uchigatana"));
        config.rules.put("fist", List.of("fist", "glove", "gauntlet", "claw"));
        config.rules.put("staff", List.of("staff", "scepter", "sceptre"));
        config.rules.put("spear", List.of("spear", "lance", "halberd", "glaive", "warglaive", "polearm", "bardiche", "hayfork", "trident"));
        config.rules.put("scythe", List.of("scythe", "reaper"));
        config.rules.put("axe", List.of("axe", "battleaxe", "greataxe"));
        config.rules.put("hammer", List.of("mace", "hammer", "club", "maul", "sledgehammer", "greathammer", "anchor", "forge", "crusher"));
        config.rules.put("greatsword", List.of("greatsword", "great_sword", "claymore", "zweihander", "large_sword"));
        config.rules.put("longsword", List.of("longsword", "long_sword", "twinblade"));
        config.rules.put("sword", List.of("sword", "blade", "saber", "sabre", "cutlass", "rapier", "khopesh", "machete"));
        config.rules.put("hoe", List.of("hoe"));
        config.rules.put("shovel", List.of("shovel"));
        config.rules.put("bow", List.of("bow"));
        config.rules.put("crossbow", List.of("crossbow", "rifle", "blaster", "cannon", "ray", "atomiser", "atomizer", "transmitter"));
        config.rules.put("shield", List.of("shield", "buckler"));
        return config;
    }

    /**
     * Fills a missing items map, then copies every default rule over the config. A user's edit to
     * a default category's keywords is therefore replaced on each load. Keys outside the default
     * set are kept, but mappingFor only looks up the default names.
     */
    private static void normalizeMappingConfig(EpicFightMappingConfig config) {
        if (config.items == null) {
            config.items = new LinkedHashMap<>();
        }
        if (config.rules == null || config.rules.isEmpty()) {
            config.rules = defaultMappingConfig().rules;
        }
        EpicFightMappingConfig defaults = defaultMappingConfig();
        for (Map.Entry<String, List<String>> entry : defaults.rules.entrySet()) {
            config.rules.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns an empty list when the file is missing, empty or malformed, so callers see no items
     * instead of an error. The list Gson built is sorted in place by id, with a null id sorting as
     * an empty string. That sort fixes the order in which generation processes and reports items.
     */
    private static List<DumpItem> readDumpItems() {
        if (!Files.exists(ITEM_DUMP_FILE)) {
            GrandiaDungeons.LOGGER.warn("[Grandia] item_dump.json not found: {}", ITEM_DUMP_FILE);
            return List.of();
        }
        try (Reader reader = Files.newBufferedReader(ITEM_DUMP_FILE, StandardCharsets.UTF_8)) {
            DumpRoot root = GSON.fromJson(reader, DumpRoot.class);
            if (root == null || root.items == null) {
                return List.of();
            }
            root.items.sort(Comparator.comparing(item -> item.id == null ? "" : item.id));
            return root.items;
        } catch (IOException | JsonParseException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read item_dump.json.", exception);
            return List.of();
        }
    }

    /**
     * Chooses a weapon type in three tiers and stops at the first tier that answers, even when the
     * answer is null. A per-item override wins outright, then item tags, then keyword rules over
     * the id and display name. Each tier returns the first candidate found in availableTypes,
     * paired with a fixed fallback name.
     */
    private static WeaponMapping mappingFor(DumpItem item, EpicFightMappingConfig config, Set<String> availableTypes) {
        WeaponMapping override = config.items.get(item.id);
        if (override != null && override.weapon_type != null && !override.weapon_type.isBlank()) {
            // An override whose type and fallback are both unavailable returns null here, without
            // trying tags or rules.
            String selected = chooseAvailable(overrideCandidates(override), availableTypes);
            return selected == null ? null : new WeaponMapping(selected, override.fallback);
        }

        ResourceLocation itemId = ResourceLocation.tryParse(item.id);
        if (itemId != null) {
            var registryItem = BuiltInRegistries.ITEM.getOptional(itemId);
            if (registryItem.isPresent()) {
                Item stackItem = registryItem.get();
                // Tags are tested in a fixed order, daggers first and swords last, so an item
                // carrying several tags takes the first one that matches.
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_DAGGERS)) {
                    return mapping(chooseAvailable(List.of("dagger"), availableTypes), "dagger");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_KATANAS)) {
                    return mapping(chooseAvailable(List.of("tachi", "uchigatana", "sword"), availableTypes), "sword");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_STAFFS)) {
                    return mapping(chooseAvailable(List.of("staff", "spear", "trident"), availableTypes), "spear");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_SPEARS)) {
                    return mapping(chooseAvailable(List.of("spear", "trident"), availableTypes), "spear");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_AXES)) {
                    return mapping(chooseAvailable(List.of("greataxe", "axe"), availableTypes), "axe");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_HAMMERS)) {
                    // Example with the default type set: hammer is missing, so mace is chosen.
                    return mapping(chooseAvailable(List.of("hammer", "mace", "axe", "greatsword"), availableTypes), "axe");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_GREATSWORDS)) {
                    return mapping(chooseAvailable(List.of("greatsword", "longsword"), availableTypes), "longsword");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_SCYTHES)) {
                    return mapping(chooseAvailable(List.of("spear", "trident", "greatsword", "longsword"), availableTypes), "spear");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_BOWS)) {
                    return mapping(chooseAvailable(List.of("bow"), availableTypes), "bow");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_CROSSBOWS)) {
                    return mapping(chooseAvailable(List.of("crossbow", "bow"), availableTypes), "bow");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_SHIELDS)) {
                    return mapping(chooseAvailable(List.of("shield"), availableTypes), "shield");
                }
                if (stackItem.builtInRegistryHolder().is(GrandiaTags.EPICFIGHT_SWORDS)) {
                    return mapping(chooseAvailable(List.of("sword"), availableTypes), "sword");
                }
            }
        }

        // Rule order matters because keywords overlap: greatsword and longsword are tested before
        // sword, which would match both. Example: "minecraft:diamond_pickaxe diamond pickaxe" hits
        // no earlier rule and then matches axe through pickaxe. Greataxe isn't a default type, so
        // axe is returned.
        String haystack = haystack(item);
        if (containsAny(haystack, config.rules.get("shield"))) {
            return mapping(chooseAvailable(List.of("shield"), availableTypes), "shield");
        }
        if (containsAny(haystack, config.rules.get("dagger"))) {
            return mapping(chooseAvailable(List.of("dagger"), availableTypes), "dagger");
        }
        if (containsAny(haystack, config.rules.get("katana"))) {
            return mapping(chooseAvailable(List.of("tachi", "uchigatana", "sword"), availableTypes), "sword");
        }
        if (containsAny(haystack, config.rules.get("fist"))) {
            return mapping(chooseAvailable(List.of("fist", "dagger"), availableTypes), "fist");
        }
        if (containsAny(haystack, config.rules.get("staff"))) {
            return mapping(chooseAvailable(List.of("staff", "spear", "trident"), availableTypes), "spear");
        }
        if (containsAny(haystack, config.rules.get("crossbow"))) {
            return mapping(chooseAvailable(List.of("crossbow", "bow"), availableTypes), "bow");
        }
        // "rainbow" contains "bow", so names with it skip the bow rule and go on to the later
        // rules.
        if (containsAny(haystack, config.rules.get("bow")) && !haystack.contains("rainbow")) {
            return mapping(chooseAvailable(List.of("bow"), availableTypes), "bow");
        }
        if (containsAny(haystack, config.rules.get("scythe"))) {
            return mapping(chooseAvailable(List.of("spear", "trident", "greatsword", "longsword"), availableTypes), "spear");
        }
        if (containsAny(haystack, config.rules.get("spear"))) {
            return mapping(chooseAvailable(List.of("spear", "trident"), availableTypes), "spear");
        }
        if (containsAny(haystack, config.rules.get("hammer"))) {
            return mapping(chooseAvailable(List.of("hammer", "mace", "axe", "greatsword"), availableTypes), "axe");
        }
        if (containsAny(haystack, config.rules.get("axe"))) {
            return mapping(chooseAvailable(List.of("greataxe", "axe"), availableTypes), "axe");
        }
        if (containsAny(haystack, config.rules.get("greatsword"))) {
            return mapping(chooseAvailable(List.of("greatsword", "longsword"), availableTypes), "longsword");
        }
        if (containsAny(haystack, config.rules.get("longsword"))) {
            return mapping(chooseAvailable(List.of("longsword", "greatsword"), availableTypes), "longsword");
        }
        if (containsAny(haystack, config.rules.get("hoe"))) {
            return mapping(chooseAvailable(List.of("hoe", "axe"), availableTypes), "axe");
        }
        if (containsAny(haystack, config.rules.get("shovel"))) {
            return mapping(chooseAvailable(List.of("shovel", "axe"), availableTypes), "axe");
        }
        if (containsAny(haystack, config.rules.get("sword"))) {
            return mapping(chooseAvailable(List.of("sword"), availableTypes), "sword");
        }
        return null;
    }

    /**
     * A null type means no candidate was available, and the whole mapping becomes null rather than
     * holding an empty type.
     */
    private static WeaponMapping mapping(String type, String fallback) {
        return type == null ? null : new WeaponMapping(type, fallback);
    }

    /**
     * Builds the ordered candidate list for an override: its weapon_type first, then its fallback,
     * skipping blank values.
     */
    private static List<String> overrideCandidates(WeaponMapping override) {
        List<String> result = new ArrayList<>();
        if (override.weapon_type != null && !override.weapon_type.isBlank()) {
            result.add(override.weapon_type);
        }
        if (override.fallback != null && !override.fallback.isBlank()) {
            result.add(override.fallback);
        }
        return result;
    }

    /**
     * Returns the first candidate that is non-blank after normalizeType and present in
     * availableTypes, or null. Example: the candidates tachi, uchigatana, sword against a set
     * holding only sword and tachi return tachi.
     */
    private static String chooseAvailable(List<String> candidates, Set<String> availableTypes) {
        if (candidates == null) {
            return null;
        }
        for (String candidate : candidates) {
            String normalized = normalizeType(candidate);
            if (!normalized.isBlank() && availableTypes.contains(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Lower-cases with the root locale, trims, and strips one leading epicfight: namespace, so
     * "EpicFight:Spear" and "spear" compare equal.
     */
    private static String normalizeType(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith("epicfight:")) {
            normalized = normalized.substring("epicfight:".length());
        }
        return normalized;
    }

    /**
     * Derives the capability from base damage: impact is damage / 5 + 0.4, clamped to the range
     * 0.5 to 4.0. Example: damage 7 gives 1.8, damage 20 gives 4.4 clamped to 4.0, and damage 0
     * gives 0.4 raised to 0.5.
     */
    private static String capabilityJson(String weaponType, DumpItem item) {
        double impact = Math.max(0.5, Math.min(4.0, (item.base_damage / 5.0) + 0.4));
        int maxStrikes = switch (weaponType) {
            // Daggers get a strike only at base damage 8 or more.
            case "dagger" -> item.base_damage >= 8.0 ? 1 : 0;
            case "greatsword" -> 4;
            case "longsword", "spear", "trident", "tachi" -> 2;
            case "axe" -> 1;
            default -> 1;
        };
        // Bows and crossbows get -1, which attributes turns into a null max_strikes left out of
        // the JSON, and a fixed minimum impact.
        if (Objects.equals(weaponType, "bow") || Objects.equals(weaponType, "crossbow")) {
            maxStrikes = -1;
            impact = 0.5;
        }
        CapabilityRoot root = new CapabilityRoot();
        root.type = "epicfight:" + weaponType;
        // Daggers get separate one_hand and two_hand entries with armor negation 10. The
        // two-handed entry has one more strike, and at least one. Example: damage 8 gives 1 and 2
        // strikes, damage 5 gives 0 and 1.
        if (Objects.equals(weaponType, "dagger")) {
            root.attributes.put("one_hand", attributes(10.0, impact, Math.max(0, maxStrikes)));
            root.attributes.put("two_hand", attributes(10.0, impact, Math.max(1, maxStrikes + 1)));
        } else {
            // Other types share one common entry. Only axe and spear set armor negation; the rest
            // leave it null, so it is omitted.
            WeaponAttributes attributes = attributes(null, impact, maxStrikes);
            if (Objects.equals(weaponType, "axe")) {
                attributes.armor_negation = 20.0;
            } else if (Objects.equals(weaponType, "spear")) {
                attributes.armor_negation = 8.0;
            }
            root.attributes.put("common", attributes);
        }
        return GSON.toJson(root);
    }

    /**
     * Rounds impact to two decimals, so 1.8333 becomes 1.83, and maps a negative strike count to
     * null.
     */
    private static WeaponAttributes attributes(Double armorNegation, double impact, int maxStrikes) {
        WeaponAttributes attributes = new WeaponAttributes();
        attributes.armor_negation = armorNegation;
        attributes.impact = Math.round(impact * 100.0) / 100.0;
        attributes.max_strikes = maxStrikes < 0 ? null : maxStrikes;
        return attributes;
    }

    /**
     * Looks only in the mods folder under the game directory. It takes the first file whose
     * lower-cased name starts with epic-fight- and ends in .jar; with several matches, the listing
     * order decides which one comes first.
     */
    private static Optional<Path> findEpicFightJar() {
        Path modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return Optional.empty();
        }
        try (Stream<Path> paths = Files.list(modsDir)) {
            return paths
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.startsWith("epic-fight-") && name.endsWith(".jar");
                    })
                    .findFirst();
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to inspect run/mods for Epic Fight.", exception);
            return Optional.empty();
        }
    }

    /**
     * Reports whether any other jar in the mods folder already ships a capability at the path this
     * item would use. Items in this mod's own, the minecraft and the epicfight namespaces always
     * return false, so they are always generated. Jars that can't be opened count as not
     * containing the entry.
     */
    private static boolean hasExistingModCapability(ResourceLocation id, Path epicFightJar) {
        if (Objects.equals(id.getNamespace(), "grandia_dungeons")
                || Objects.equals(id.getNamespace(), "minecraft")
                || Objects.equals(id.getNamespace(), "epicfight")) {
            return false;
        }
        Path modsDir = FMLPaths.GAMEDIR.get().resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return false;
        }
        // Example: examplemod:iron_katana is looked up as
        // data/examplemod/capabilities/weapons/iron_katana.json.
        String expected = "data/" + id.getNamespace() + "/capabilities/weapons/" + id.getPath() + ".json";
        try (Stream<Path> paths = Files.list(modsDir)) {
            return paths.filter(path -> !Objects.equals(path, epicFightJar))
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .anyMatch(path -> jarContains(path, expected));
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to inspect mods for existing Epic Fight capability.", exception);
            return false;
        }
    }

    /**
     * getEntry matches the exact entry name, so the path must match including its case.
     */
    private static boolean jarContains(Path jar, String entryName) {
        try (ZipFile zipFile = new ZipFile(jar.toFile(), StandardCharsets.UTF_8)) {
            return zipFile.getEntry(entryName) != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Collects the distinct weapon types the jar declares by parsing each capability file under
     * data/<namespace>/capabilities/weapons/, skipping the item_keyword subfolder. Insertion order
     * is kept and duplicates collapse. A jar that can't be opened yields an empty set, which
     * callers replace with the defaults.
     */
    private static Set<String> readAvailableTypes(Path jar) {
        Set<String> types = new LinkedHashSet<>();
        try (ZipFile zipFile = new ZipFile(jar.toFile(), StandardCharsets.UTF_8)) {
            zipFile.stream()
                    .filter(entry -> !entry.isDirectory())
                    .filter(entry -> entry.getName().matches("^data/.+/capabilities/weapons/.+\\.json$"))
                    .filter(entry -> !entry.getName().contains("/item_keyword/"))
                    .forEach(entry -> readType(zipFile, entry).ifPresent(types::add));
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read Epic Fight capability types from {}.", jar, exception);
        }
        return types;
    }

    /**
     * A file without a type field keeps CapabilityRoot's default of epicfight:sword, because Gson
     * starts from the no-argument constructor, so such a file counts as sword.
     */
    private static Optional<String> readType(ZipFile zipFile, ZipEntry entry) {
        try (Reader reader = new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8)) {
            CapabilityRoot root = GSON.fromJson(reader, CapabilityRoot.class);
            return root == null ? Optional.empty() : Optional.of(normalizeType(root.type));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    /**
     * Takes the parent of the game directory as the project root, so project/run resolves to
     * project/src/main/resources. A game directory with no parent falls back to the current
     * working directory.
     */
    private static Path resourcesRoot() {
        Path gameDir = FMLPaths.GAMEDIR.get();
        Path projectRoot = gameDir.getParent() == null ? Path.of(".") : gameDir.getParent();
        return projectRoot.resolve("src").resolve("main").resolve("resources");
    }

    /**
     * Creates missing parent folders and replaces any existing file, ending the text with the
     * platform line separator.
     */
    private static void writeUtf8(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Keywords are lower-cased before matching but the haystack is not, so callers pass it already
     * lower-cased, as haystack does. A missing rule list means no match.
     */
    private static boolean containsAny(String haystack, List<String> needles) {
        if (haystack == null || needles == null) {
            return false;
        }
        for (String needle : needles) {
            if (needle != null && !needle.isBlank() && haystack.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: id examplemod:frost_blade with display name "Frost Blade" gives
     * "examplemod:frost_blade frost blade", so keywords can hit either part.
     */
    private static String haystack(DumpItem item) {
        return ((item.id == null ? "" : item.id) + " " + cleanDisplayName(item.display_name)).toLowerCase(Locale.ROOT);
    }

    /**
     * Removes Minecraft formatting codes, a section sign followed by one color or style character,
     * so they can't produce keyword matches. The first replace turns a two-character sequence
     * ending in a section sign into a bare section sign, so that sequence is stripped too.
     */
    private static String cleanDisplayName(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\u0412\u00a7", "\u00a7").replaceAll("\u00a7[0-9A-FK-ORa-fk-or]", "");
    }

    /**
     * Outcome of one generation run; resourcesRoot is null when generation stopped before
     * resolving it.
     */
    public record GenerationResult(
            int generatedCount,
            int previewCount,
            int skippedCount,
            List<String> warnings,
            Path mappingConfig,
            Path resourcesRoot,
            Path previewRoot
    ) {
    }

    /**
     * Mirrors the top-level shape of item_dump.json; Gson fills the fields by their names.
     */
    private static final class DumpRoot {
        List<DumpItem> items = new ArrayList<>();
    }

    /**
     * One dump entry, whose snake_case field names match the JSON keys. base_damage drives both
     * impact and dagger strikes in capabilityJson.
     */
    private static final class DumpItem {
        String id = "";
        String modid = "";
        String display_name = "";
        boolean is_weapon;
        boolean is_armor;
        double base_damage;
    }

    /**
     * Shape of epicfight_weapon_mapping.json: switches for the run and for both outputs, per-item
     * overrides keyed by full item id, and keyword lists keyed by rule category.
     */
    private static final class EpicFightMappingConfig {
        boolean enabled = true;
        boolean generate_embedded_resources = true;
        boolean generate_preview_files = true;
        boolean skip_existing_mod_capabilities = true;
        Map<String, WeaponMapping> items = new LinkedHashMap<>();
        Map<String, List<String>> rules = new LinkedHashMap<>();
    }

    /**
     * Shape of epicfight_mode_lock.json; a missing key keeps the default of true.
     */
    private static final class ModeLockConfig {
        boolean force_epicfight_combat_mode = true;
    }

    /**
     * weapon_type is the first choice and fallback the second, in the order overrideCandidates
     * tries them.
     */
    private record WeaponMapping(String weapon_type, String fallback) {
    }

    /**
     * Mirrors an Epic Fight capability file, both for reading types from the jar and for writing
     * new files; attributes is keyed by style, such as common or one_hand.
     */
    private static final class CapabilityRoot {
        Map<String, WeaponAttributes> attributes = new LinkedHashMap<>();
        String type = "epicfight:sword";
    }

    /**
     * Boxed fields, so unset values stay null and Gson leaves them out of the output.
     */
    private static final class WeaponAttributes {
        Double armor_negation;
        Double impact;
        Integer max_strikes;
    }
}
