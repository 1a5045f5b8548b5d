/*
 * Turns NPC, mob and equipment ids and their configured names into display strings, and rejects
 * garbled or unsuitable text. NPC and equipment lookups load a JSON names map from the game config
 * directory on first use and keep it in a static field. The ru_ru or en_us entry is chosen by the
 * file's display_language. reload() clears those caches and both warn-once sets, so the next
 * lookup rereads the files. Every candidate goes through sanitizeName, which first tries to repair
 * wrongly decoded text. It then falls back to the English name, and last to a title-cased form of
 * the id. Each bad value and each fallback is logged once per id and value.
 */
package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

import ru.rensafen.dungeons.GrandiaDungeons;

public final class GrandiaDisplayNames {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
    private static final Path NPC_NAMES_FILE = CONFIG_DIR.resolve("npc_names.json");
    private static final Path EQUIPMENT_NAMES_FILE = CONFIG_DIR.resolve("equipment_names.json");
    /**
     * Used by repairIfNeeded as the first guess for the charset that the text was wrongly decoded
     * with.
     */
    private static final Charset WINDOWS_1251 = Charset.forName("windows-1251");
    /**
     * Keys are id + "|" + value, so each pair is logged once until reload() clears the set.
     */
    private static final Set<String> WARNED_BAD_NAMES = ConcurrentHashMap.newKeySet();
    private static final Set<String> WARNED_FALLBACK_NAMES = ConcurrentHashMap.newKeySet();

    /**
     * A null value means the file is not loaded yet; the accessor methods below fill these fields
     * on demand.
     */
    private static NamesConfig npcNamesConfig;
    private static NamesConfig equipmentNamesConfig;

    private GrandiaDisplayNames() {
    }

    public static void reload() {
        npcNamesConfig = null;
        equipmentNamesConfig = null;
        WARNED_BAD_NAMES.clear();
        WARNED_FALLBACK_NAMES.clear();
    }

    /**
     * A name is rejected if it is null or blank, contains a known fragment or control character,
     * contains East Asian script, has no meaningful characters, or has too many odd symbols.
     */
    public static boolean isBadDisplayName(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        String s = value.trim();
        // Known mis-decoding fragments and the Unicode replacement character U+FFFD make the name
        // bad at once.
        if (s.contains("Ð") || s.contains("Ñ") || s.contains("ï»¿") || s.contains("\u044f\u2557\u2510") || s.contains("\uFFFD")) {
            return true;
        }
        if (looksLikeCyrillicMojibake(s)) {
            return true;
        }
        int weird = 0;
        int meaningful = 0;
        // Walks by code point rather than by char, so a surrogate pair (for example a CJK
        // Extension B ideograph) is classified as one character.
        for (int i = 0; i < s.length();) {
            final int cp = s.codePointAt(i);
            final Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
            i += Character.charCount(cp);

            // This runs before the whitespace check, so a tab or newline inside the trimmed name
            // rejects it even though it counts as whitespace.
            if (Character.isISOControl(cp)) {
                return true;
            }
            // One code point from any of these blocks rejects the whole name, whatever the rest
            // contains.
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || block == Character.UnicodeBlock.HIRAGANA
                    || block == Character.UnicodeBlock.KATAKANA
                    || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                    || block == Character.UnicodeBlock.HANGUL_JAMO
                    || block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO) {
                return true;
            }
            if (Character.isLetterOrDigit(cp) || Character.isWhitespace(cp)) {
                meaningful++;
            } else if ("-'_:.[]()".indexOf(cp) >= 0) {
                meaningful++;
            } else {
                weird++;
            }
        }
        // && binds tighter than ||, and meaningful / 3 is integer division. "a~b" has weird=1, so
        // it passes. "@@@ abc" has weird=3 and meaningful=4, and 3 > 4/3=1, so it fails. Two weird
        // symbols alone never fail unless nothing is meaningful.
        return meaningful == 0 || weird >= 3 && weird > meaningful / 3;
    }

    /**
     * The result is never null. The order is: the configured name (possibly repaired), then the
     * English name (possibly repaired), then prettifyId(id). Accepted names are returned trimmed.
     */
    public static String sanitizeName(String id, String configuredName, String enName) {
        final String repairedConfigured = repairIfNeeded(id, configuredName);
        if (!isBadDisplayName(repairedConfigured)) {
            return repairedConfigured.trim();
        }
        warnBad(id, configuredName);

        final String repairedEn = repairIfNeeded(id, enName);
        if (!isBadDisplayName(repairedEn)) {
            warnFallback(id, repairedEn);
            return repairedEn.trim();
        }
        // Skips a second warning when the English name is the same string as the configured one.
        if (enName != null && !enName.equals(configuredName)) {
            warnBad(id, enName);
        }

        final String fallback = prettifyId(id);
        warnFallback(id, fallback);
        return fallback;
    }

    /**
     * Mobs have no names file; the caller's configured and English names go straight to
     * sanitization.
     */
    public static String mobName(String entityId, String configuredName, String enName) {
        return sanitizeName(entityId, configuredName, enName);
    }

    /**
     * An id missing from the file gets a prettified id, e.g. "stone_guard" becomes "Stone Guard".
     * A blank or garbled entry value falls back to the entry's English name.
     */
    public static String npcName(String npcId) {
        final NamesConfig config = npcNamesConfig();
        final NameEntry entry = config.names.get(npcId);
        if (entry == null) {
            return sanitizeName(npcId, null, null);
        }
        final String language = language(config.display_language);
        // Any display_language other than exactly "en_us" selects the ru_ru entry. en_us is still
        // passed as the fallback.
        final String configured = Objects.equals(language, "en_us") ? entry.en_us : entry.ru_ru;
        return sanitizeName(npcId, configured, entry.en_us);
    }

    /**
     * Without a file entry, rawName is both the configured name and the fallback. A missing file
     * therefore leaves rawName as the only source before prettifyId.
     */
    public static String equipmentName(String itemId, String rawName) {
        final NamesConfig config = equipmentNamesConfig();
        final NameEntry entry = config.names.get(itemId);
        final String language = language(config.display_language);
        final String configured = entry == null
                ? rawName
                : Objects.equals(language, "en_us") ? entry.en_us : entry.ru_ru;
        final String enName = entry == null ? null : entry.en_us;
        return sanitizeName(itemId, configured, enName == null ? rawName : enName);
    }

    /**
     * The trailing space lets the prefix be joined straight to a name. For example, level 3 with
     * "en_us" gives "[Lv. 3] ".
     */
    public static String levelPrefix(int level, String language) {
        return Objects.equals(language(language), "en_us")
                ? "[Lv. " + level + "] "
                : "[Ур. " + level + "] ";
    }

    public static String tierPrefix(String tier, String language) {
        final boolean en = Objects.equals(language(language), "en_us");
        // A null tier is treated as ordinary, and matching ignores case. Ordinary and unknown
        // tiers give an empty string without the trailing space that levelPrefix adds.
        return switch (tier == null ? "ordinary" : tier.toLowerCase(Locale.ROOT)) {
            case "miniboss" -> en ? "Mini-Boss" : "Мини-босс";
            case "boss" -> en ? "Boss" : "Босс";
            case "elite" -> en ? "Elite" : "Элитный";
            case "mimic" -> en ? "Mimic" : "Мимик";
            default -> "";
        };
    }

    /**
     * Only the exact lowercase "en_us" gives English. null, "EN_US" and anything else map to
     * ru_ru.
     */
    public static String language(String raw) {
        return Objects.equals(raw, "en_us") ? "en_us" : "ru_ru";
    }

    /**
     * Drops the namespace before the first colon, treats '-' and runs of '_' as word breaks, and
     * title-cases each word. "mod:cursed_monk" and "cursed-monk" both give "Cursed Monk".
     */
    public static String prettifyId(String id) {
        if (id == null || id.isBlank()) {
            return "Unknown";
        }
        final String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        final String[] words = path.replace('-', '_').split("_+");
        final StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Empty pieces come from leading separators, e.g. "_boss" splits into "" and "boss".
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            if (word.length() > 1) {
                result.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        // If no word remains (e.g. "ns:__"), the raw id is returned unchanged.
        return result.isEmpty() ? id : result.toString();
    }

    /**
     * The value is re-encoded as windows-1251 bytes and, failing that, as ISO-8859-1 bytes, then
     * decoded as UTF-8. The first result that passes isBadDisplayName is accepted and both the bad
     * original and the repair are logged. Otherwise the original is returned, and sanitizeName
     * rejects it.
     */
    private static String repairIfNeeded(String id, String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        if (!isBadDisplayName(value)) {
            return value;
        }
        String repaired = repairMojibake(value, WINDOWS_1251);
        if (!isBadDisplayName(repaired)) {
            warnBad(id, value);
            warnFallback(id, repaired);
            return repaired;
        }
        repaired = repairMojibake(value, StandardCharsets.ISO_8859_1);
        if (!isBadDisplayName(repaired)) {
            warnBad(id, value);
            warnFallback(id, repaired);
            return repaired;
        }
        return value;
    }

    private static String repairMojibake(String value, Charset sourceCharset) {
        try {
            // Malformed UTF-8 decodes to U+FFFD, which isBadDisplayName rejects, so a wrong
            // charset guess is discarded rather than used.
            return new String(value.getBytes(sourceCharset), StandardCharsets.UTF_8);
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    // Fragments produced when UTF-8 Cyrillic text is decoded as windows-1251
    private static boolean looksLikeCyrillicMojibake(String s) {
        String[] markers = {
                "\u0420\u0452", "\u0420\u2018", "\u0420\u2019", "\u0420\u201c", "\u0420\u201d",
                "\u0420\u2022", "\u0420\u2013", "\u0420\u2014", "\u0420\u2122", "\u0420\u0459", "\u0420\u203a",
                "\u0420\u045a", "\u0420\u045c", "\u0420\u045b", "\u0420\u045f", "\u0420\u00b0", "\u0420\u00b1",
                "\u0420\u0406", "\u0420\u0456", "\u0420\u0491", "\u0420\u00b5", "\u0420\u00b6", "\u0420\u00b7",
                "\u0420\u0451", "\u0420\u2116", "\u0420\u0454", "\u0420\u00bb", "\u0420\u0458", "\u0420\u0405",
                "\u0420\u0455", "\u0420\u0457", "\u0421\u0402", "\u0421\u0403", "\u0421\u201a", "\u0421\u0453",
                "\u0421\u201e", "\u0421\u2026", "\u0421\u2020", "\u0421\u2021", "\u0421\u20ac", "\u0421\u2030",
                "\u0421\u0409", "\u0421\u2039", "\u0421\u040a", "\u0421\u040c", "\u0421\u040b", "\u0421\u040f",
                "\u0420\u00a0", "\u0420\u040e", "\u0432\u0402", "\u0432\u201e", "\u0420\u040a", "\u0420\u040b"
        };
        int hits = 0;
        for (String marker : markers) {
            // The scan stops at the first marker found, so one occurrence is enough to reject the
            // name.
            if (s.contains(marker) && ++hits >= 1) {
                return true;
            }
        }
        return false;
    }

    private static void warnBad(String id, String value) {
        // Set.add returns false for a repeat, which keeps the log to one line per id and value. A
        // null value is never logged.
        if (value != null && WARNED_BAD_NAMES.add(id + "|" + value)) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Bad display name detected for {}: {}", id, value);
        }
    }

    private static void warnFallback(String id, String fallback) {
        if (WARNED_FALLBACK_NAMES.add(id + "|" + fallback)) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Using fallback name for {}: {}", id, fallback);
        }
    }

    /**
     * The NPC file is created with the defaults on first use. If it cannot be read, the in-memory
     * defaults are used instead.
     */
    private static NamesConfig npcNamesConfig() {
        if (npcNamesConfig == null) {
            ensureNpcNamesFile();
            npcNamesConfig = readNamesConfig(NPC_NAMES_FILE, defaultNpcNames());
        }
        return npcNamesConfig;
    }

    private static NamesConfig equipmentNamesConfig() {
        if (equipmentNamesConfig == null) {
            // Unlike the NPC file, this file is never created; when it is missing the config is
            // empty.
            equipmentNamesConfig = readNamesConfig(EQUIPMENT_NAMES_FILE, new NamesConfig());
        }
        return equipmentNamesConfig;
    }

    private static void ensureNpcNamesFile() {
        try {
            Files.createDirectories(CONFIG_DIR);
            // An existing file is never overwritten, so edits survive restarts. A write failure is
            // only logged.
            if (Files.notExists(NPC_NAMES_FILE)) {
                Files.writeString(NPC_NAMES_FILE, GSON.toJson(defaultNpcNames()) + System.lineSeparator(), StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.error("Failed to create Grandia NPC names config", exception);
        }
    }

    /**
     * Accepts either {"display_language": ..., "names": {id: {ru_ru, en_us}}} or a flat map of id
     * to entry at the root. Any failure, such as a root that is not an object, yields the fallback
     * instead of a partial config.
     */
    private static NamesConfig readNamesConfig(Path path, NamesConfig fallback) {
        if (Files.notExists(path)) {
            return fallback;
        }
        try {
            final JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            final NamesConfig config = new NamesConfig();
            if (root.has("display_language")) {
                config.display_language = root.get("display_language").getAsString();
            }
            // In the flat layout the root itself holds the entries, which is why the
            // display_language key is skipped below.
            final JsonObject namesRoot = root.has("names") && root.get("names").isJsonObject()
                    ? root.getAsJsonObject("names")
                    : root;
            for (Map.Entry<String, JsonElement> entry : namesRoot.entrySet()) {
                // Values that are not objects are skipped one by one; they do not fail the whole
                // file.
                if (Objects.equals(entry.getKey(), "display_language") || !entry.getValue().isJsonObject()) {
                    continue;
                }
                config.names.put(entry.getKey(), GSON.fromJson(entry.getValue(), NameEntry.class));
            }
            return config;
        } catch (Exception exception) {
            GrandiaDungeons.LOGGER.error("Failed to read {}. Using fallback names.", path, exception);
            return fallback;
        }
    }

    /**
     * Several ids share one character; trader and merchant, quest_wand and alchemist, and
     * quest_elite and scout map to the same names.
     */
    private static NamesConfig defaultNpcNames() {
        final NamesConfig config = new NamesConfig();
        config.display_language = "ru_ru";
        addName(config, "trader", "Седрик, Торговец Глубин", "Cedric, Depths Merchant");
        addName(config, "quest_wand", "Мирра, Подземная Алхимичка", "Myrra, Dungeon Alchemist");
        addName(config, "alchemist", "Мирра, Подземная Алхимичка", "Myrra, Dungeon Alchemist");
        addName(config, "blacksmith", "Бронн, Пепельный Кузнец", "Bronn, Ashen Smith");
        addName(config, "quest_elite", "Рен, Следопыт Разлома", "Ren, Rift Scout");
        addName(config, "scout", "Рен, Следопыт Разлома", "Ren, Rift Scout");
        addName(config, "lost_adventurer", "Эйрик, Потерянный Искатель", "Eirik, Lost Delver");
        addName(config, "cursed_monk", "Отец Нокс, Проклятый Монах", "Father Nox, Cursed Monk");
        addName(config, "merchant", "Седрик, Торговец Глубин", "Cedric, Depths Merchant");
        return config;
    }

    private static void addName(NamesConfig config, String id, String ru, String en) {
        final NameEntry entry = new NameEntry();
        entry.ru_ru = ru;
        entry.en_us = en;
        config.names.put(id, entry);
    }

    /**
     * The field names match the JSON keys that Gson writes and reads.
     */
    private static final class NamesConfig {
        String display_language = "ru_ru";
        Map<String, NameEntry> names = new LinkedHashMap<>();
    }

    private static final class NameEntry {
        String ru_ru = "";
        String en_us = "";
    }
}
