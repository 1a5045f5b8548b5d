/*
 * Maps wand item types to effect settings: projectile texture, cast and hit sounds, cooldown and
 * recharge ticks. load() builds them once from built-in defaults overlaid with a JSON file in the
 * config directory and writes the merged map back. Accessors look entries up through get(), which
 * falls back to the magic missile entry for unknown types. They also apply floors to the timings
 * and a fallback sound when one is blank.
 */
package ru.rensafen.dungeons.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.registry.GrandiaItems;

public final class GrandiaWandEffects {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final TypeToken<LinkedHashMap<String, Entry>> ENTRY_MAP_TYPE = new TypeToken<>() {
    };
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("wand_effects.json");
    private static Map<String, Entry> entries;

    private GrandiaWandEffects() {
    }

    public static void bootstrapConfigs() {
        load();
    }

    /**
     * An unknown type logs a warning and returns the wand_of_magic_missile entry. load() restores
     * that entry if the file omits it or maps it to null.
     */
    public static Entry get(String type) {
        Map<String, Entry> loaded = load();
        Entry entry = loaded.get(type);
        if (entry != null) return entry;
        GrandiaDungeons.LOGGER.warn("[Grandia] Missing wand effect config, using magic missile fallback: {}", type);
        return loaded.get("wand_of_magic_missile");
    }

    public static int cooldownTicks(String type) {
        // The cooldown is at least 1 tick, even if the file sets 0 or a negative value.
        return Math.max(1, get(type).cooldown_ticks);
    }

    /**
     * Each upgrade level takes 12 ticks off, with a floor of 120 that also applies to the base.
     * For example, a base of 320 at upgrade 5 gives 320 − 60 = 260. At upgrade 20 it would be 80,
     * which is raised to 120. Negative upgrades count as 0.
     */
    public static int rechargeTicks(String type, int upgrade) {
        int base = Math.max(120, get(type).recharge_ticks);
        return Math.max(120, base - Math.max(0, upgrade) * 12);
    }

    public static String castSound(String type) {
        String sound = get(type).cast_sound;
        // A null or blank sound id falls back to the wand fail sound.
        return sound == null || sound.isBlank() ? "grandia_dungeons:wand.fail" : sound;
    }

    public static String hitSound(String type) {
        String sound = get(type).hit_sound;
        return sound == null || sound.isBlank() ? "grandia_dungeons:wand.fail" : sound;
    }

    /**
     * Returns the cached map itself, not a separate map.
     */
    public static Map<String, Entry> all() {
        return load();
    }

    private static Map<String, Entry> load() {
        if (entries != null) return entries;
        Map<String, Entry> defaults = defaults();
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            if (Files.exists(CONFIG_FILE)) {
                Map<String, Entry> read = GSON.fromJson(Files.readString(CONFIG_FILE, StandardCharsets.UTF_8), ENTRY_MAP_TYPE);
                // Starts from the defaults, so their order leads. A file entry replaces the
                // default for its key as a whole. Fields missing from it stay 0 or null, and the
                // accessors floor or replace those.
                entries = new LinkedHashMap<>(defaults);
                if (read != null) {
                    entries.putAll(read);
                    // putIfAbsent also replaces keys that the file mapped to null, so every
                    // default type ends up with a real entry.
                    for (Map.Entry<String, Entry> entry : defaults.entrySet()) {
                        entries.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // With no file, the defaults map itself is cached and then written out as the
                // initial file.
                entries = defaults;
            }
            Files.writeString(CONFIG_FILE, GSON.toJson(entries), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to load wand_effects.json. Using defaults.", exception);
            entries = defaults;
        }
        return entries;
    }

    private static Map<String, Entry> defaults() {
        Map<String, Entry> map = new LinkedHashMap<>();
        put(map, "wand_of_magic_missile", "magic_missile");
        put(map, "wand_of_fireblast", "fireblast");
        put(map, "wand_of_frost", "frost");
        put(map, "wand_of_lightning", "lightning");
        put(map, "wand_of_disintegration", "disintegration");
        put(map, "wand_of_corrosion", "corrosion");
        put(map, "wand_of_regrowth", "regrowth");
        put(map, "wand_of_blast_wave", "blast_wave");
        put(map, "wand_of_warding", "warding");
        put(map, "wand_of_transfusion", "transfusion");
        put(map, "mage_starter_staff", "magic_missile");
        // The living earth wand gets an entry only when its item type is registered.
        if (GrandiaItems.itemByType("wand_of_living_earth") != null) {
            put(map, "wand_of_living_earth", "living_earth");
        }
        return map;
    }

    /**
     * Texture and sound ids are built from the effect name, so mage_starter_staff shares the magic
     * missile assets.
     */
    private static void put(Map<String, Entry> map, String wandType, String effect) {
        Entry entry = new Entry();
        entry.projectile_texture = "grandia_dungeons:textures/effect/wands_hq/horizontal_custom_64x/wand_" + effect + "_projectile_hq_8f_64x64_horizontal.png";
        entry.cast_sound = "grandia_dungeons:wand." + effect + ".cast";
        entry.hit_sound = "grandia_dungeons:wand." + effect + ".hit";
        // Every default uses a 12-tick cooldown and a 320-tick recharge, which rechargeTicks
        // lowers by upgrades down to 120.
        entry.cooldown_ticks = 12;
        entry.recharge_ticks = 320;
        map.put(wandType, entry);
    }

    /**
     * Gson reads and writes the public fields by name, and those names are the JSON keys under
     * each wand type.
     */
    public static final class Entry {
        public String projectile_texture;
        public String cast_sound;
        public String hit_sound;
        public int cooldown_ticks;
        public int recharge_ticks;
    }
}
