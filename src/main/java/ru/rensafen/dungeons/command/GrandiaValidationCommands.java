/*
 * Registers an operator-only "/grandia validate" command tree whose subcommands inspect a
 * development checkout of the mod: asset files, sounds.json entries, a music config file, wand
 * charge data on freshly prepared items, and fixed marker strings inside Java source files. Each
 * subcommand collects readable warnings in a local list, and helpers such as soundsJson,
 * validateSourceContains and validateSoundFiles append to that list instead of throwing. Every
 * subcommand ends in report, which prints a count summary and up to 20 warnings and returns 1 only
 * when no warning was raised. All paths hang off locateProjectRoot, so file and source checks only
 * find anything when the game runs inside or beside the project directory.
 */
package ru.rensafen.dungeons.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaMenuTypes;
import ru.rensafen.dungeons.system.GrandiaWandEffects;

/**
 * The NeoForge event bus finds the static onRegisterCommands handler through this annotation, so
 * no manual registration is needed.
 */
@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaValidationCommands {
    /**
     * sounds.json event keys that validateMusic requires; its size is also the count that command
     * reports, whatever the outcome. The .ogg file names checked in validateMusic are a separate
     * list and differ in spelling for some entries, so each list is checked on its own terms.
     */
    private static final List<String> MUSIC_EVENTS = List.of(
            "music.main_menu",
            "music.ordinary_floors_1_4_1",
            "music.ordinary_floors_1_4_2",
            "music.ordinary_floors_6_9_1",
            "music.ordinary_floors_6_9_2",
            "music.ordinary_floors_11_14_1",
            "music.ordinary_floors_11_14_2",
            "music.ordinary_floors_16_19_1",
            "music.ordinary_floors_16_19_2",
            "music.ordinary_floors_21_24_1",
            "music.ordinary_floors_21_24_2",
            "music.boss_fight_5_25",
            "music.final_floors",
            "music.final_boss"
    );

    /**
     * Only static members are used; the class is never instantiated.
     */
    private GrandiaValidationCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The whole tree requires permission level 2, so the checks are limited to operators.
        // "gui" and "ui" are aliases for the same check, and the lambda subcommands only pass a
        // title and fixed marker strings to validateSourceMarkers. The int each executes returns
        // is report's 1 or 0.
        event.getDispatcher().register(Commands.literal("grandia")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("validate")
                        .then(Commands.literal("wands").executes(GrandiaValidationCommands::validateWands))
                        .then(Commands.literal("music").executes(GrandiaValidationCommands::validateMusic))
                        .then(Commands.literal("gui").executes(GrandiaValidationCommands::validateGui))
                        .then(Commands.literal("ui").executes(GrandiaValidationCommands::validateGui))
                        .then(Commands.literal("death_reset").executes(context -> validateSourceMarkers(context.getSource(), "Grandia death reset validation", List.of("Death reset requires class selection", "Opening class selection after death", "Backpack reset for new run"))))
                        .then(Commands.literal("torches").executes(context -> validateSourceMarkers(context.getSource(), "Grandia torch validation", List.of("grandia_temporary_torch", "grandia_torch_lifetime_ticks", "Temporary torch expired"))))
                        .then(Commands.literal("bags").executes(GrandiaValidationCommands::validateBags))
                        .then(Commands.literal("rings_artifacts").executes(context -> validateSourceMarkers(context.getSource(), "Grandia ring/artifact validation", List.of("Ring of Energy recharge multiplier", "Ring of Wealth loot bonus", "Artifact texture mapped"))))
                        .then(Commands.literal("boss_arenas").executes(context -> validateSourceMarkers(context.getSource(), "Grandia boss arena validation", List.of("Entity returned to arena", "Player returned to boss arena", "prevent_boss_despawn"))))
                        .then(Commands.literal("wand_sounds").executes(GrandiaValidationCommands::validateWandSounds))
                ));
    }

    /**
     * For each wand type the checks run in order: effect mapping present, positive cooldown and
     * recharge, projectile texture, its .mcmeta, then charges on a prepared stack. A missing
     * mapping skips the remaining checks for that type.
     */
    private static int validateWands(CommandContext<CommandSourceStack> context) {
        List<String> warnings = new ArrayList<>();
        Path root = locateProjectRoot();
        Path assets = root.resolve("src/main/resources/assets/grandia_dungeons");
        Map<String, GrandiaWandEffects.Entry> entries = GrandiaWandEffects.all();
        // Counts only wands whose projectile texture exists; this is both the logged and the
        // reported count.
        int imported = 0;
        for (String type : GrandiaItems.WAND_TYPES) {
            GrandiaWandEffects.Entry entry = entries.get(type);
            if (entry == null) {
                warnings.add("Missing wand effect mapping: " + type);
                continue;
            }
            // Zero or negative counts as missing, so either value must be at least 1.
            if (entry.cooldown_ticks <= 0 || entry.recharge_ticks <= 0) {
                warnings.add("Missing cooldown/recharge for wand: " + type);
            }
            // The texture path comes from the effect entry's resource string; see texturePath for
            // how the namespace and "textures/" prefix are handled.
            Path texture = texturePath(assets, entry.projectile_texture);
            if (!Files.exists(texture)) {
                warnings.add("Missing wand projectile texture: " + type + " -> " + texture);
            } else {
                imported++;
            }
            // Checked even when the texture is missing, so a wand without its texture gets two
            // warnings. The .mcmeta name is the full texture path with ".mcmeta" appended, e.g.
            // "fire.png" becomes "fire.png.mcmeta".
            if (!Files.exists(Path.of(texture.toString() + ".mcmeta"))) {
                warnings.add("Missing wand projectile .mcmeta: " + type + " -> " + texture + ".mcmeta");
            }

            // A fresh stack is prepared the same way as loot, with the last argument false, and
            // both current and maximum charges must then equal 2.
            ItemStack stack = new ItemStack(GrandiaItems.itemByType(type));
            GrandiaEquipment.prepareGrandiaLoot(stack, "wand", 10, 0, false);
            if (GrandiaEquipment.maxWandCharges(stack) != 2 || GrandiaEquipment.wandCharges(stack) != 2) {
                warnings.add("Wand charge data should be 2/2: " + type);
            }
        }

        ItemStack staff = new ItemStack(GrandiaItems.MAGE_STARTER_STAFF.get());
        // The starter staff is prepared with the last argument true and must come out at 4 current
        // and 4 maximum charges.
        GrandiaEquipment.prepareGrandiaLoot(staff, "wand", 10, 0, true);
        if (GrandiaEquipment.maxWandCharges(staff) != 4 || GrandiaEquipment.wandCharges(staff) != 4) {
            warnings.add("Mage starter staff should be 4/4 charges.");
        }

        GrandiaDungeons.LOGGER.info("[Grandia] Imported wand effects: count={}", imported);
        return report(context.getSource(), "Grandia wand validation", imported, warnings);
    }

    private static int validateMusic(CommandContext<CommandSourceStack> context) {
        List<String> warnings = new ArrayList<>();
        Path root = locateProjectRoot();
        Path assets = root.resolve("src/main/resources/assets/grandia_dungeons");
        Path music = assets.resolve("sounds/music");
        // Files must sit directly in sounds/music with an .ogg extension; only existence is
        // tested.
        for (String name : List.of(
                "main_menu",
                "ordinary_floors1_4_1", "ordinary_floors1_4_2",
                "ordinary_floors_6_9_1", "ordinary_floors_6_9_2",
                "ordinary_floors_11_14_1", "ordinary_floors_11_14_2",
                "ordinary_floors_16_19_1", "ordinary_floors_16_19_2",
                "ordinary_floors_21_24_1", "ordinary_floors_21_24_2",
                "boss_fight5_25", "final_floors", "final_boss")) {
            if (!Files.exists(music.resolve(name + ".ogg"))) {
                warnings.add("Missing music file: " + name + ".ogg");
            }
        }

        // On a read or parse failure soundsJson has already added one warning and returns null, so
        // every event below is then also reported missing: 1 + 14 warnings.
        JsonObject sounds = soundsJson(assets, warnings);
        for (String event : MUSIC_EVENTS) {
            if (sounds == null || !sounds.has(event)) {
                warnings.add("sounds.json missing music event: " + event);
            }
        }

        // The live config directory is preferred; the checkout's run/config copy is used only when
        // that file does not exist.
        Path musicRules = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("music_rules.json");
        if (!Files.exists(musicRules)) {
            musicRules = root.resolve("run/config/grandia_dungeons/music_rules.json");
        }
        // A missing file raises an IOException, and malformed JSON or a non-object root raises a
        // RuntimeException; both become one "Invalid" warning and skip the key checks.
        try {
            JsonObject rules = JsonParser.parseString(Files.readString(musicRules, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!rules.has("disable_vanilla_music_in_dungeon") || !rules.has("disable_vanilla_ambience_in_dungeon")) {
                warnings.add("music_rules.json missing vanilla suppression options.");
            }
            if (!rules.has("suppress_external_boss_music")) {
                warnings.add("music_rules.json missing external boss music suppression.");
            }
            // Any one of these three keys triggers the warning.
            if (rules.has("main_menu_duration") || rules.has("duration") || rules.has("estimated_duration")) {
                warnings.add("music_rules.json should not manually cut main_menu music by duration.");
            }
        } catch (IOException | RuntimeException exception) {
            warnings.add("Invalid music_rules.json: " + exception.getMessage());
        }
        // The client music controller is checked as plain text for three fragments; an unreadable
        // or missing file gives a single warning instead.
        Path controller = root.resolve("src/main/java/ru/rensafen/dungeons/client/GrandiaMusicController.java");
        try {
            String text = Files.readString(controller, StandardCharsets.UTF_8);
            if (!text.contains("isMainMenuContext")) {
                warnings.add("Music controller must keep one main-menu context across vanilla menu screens.");
            }
            if (!text.contains("Main menu music already playing, not restarting")) {
                warnings.add("Music controller missing no-restart guard debug log.");
            }
            if (!text.contains("Long.MAX_VALUE")) {
                warnings.add("Main menu music should play to natural sound end, not a short fixed duration.");
            }
        } catch (IOException exception) {
            warnings.add("Cannot inspect GrandiaMusicController.java: " + exception.getMessage());
        }
        // The count is always MUSIC_EVENTS.size() (14), not the number of checks that passed.
        return report(context.getSource(), "Grandia music validation", MUSIC_EVENTS.size(), warnings);
    }

    private static int validateGui(CommandContext<CommandSourceStack> context) {
        List<String> warnings = new ArrayList<>();
        Path root = locateProjectRoot();
        Path assets = root.resolve("src/main/resources/assets/grandia_dungeons");
        // These only test that the files exist, not that they are valid images.
        validateExistingPng(assets.resolve("textures/gui/alchemy_table.png"), warnings, "alchemy_table.png");
        validateExistingPng(assets.resolve("textures/gui/buttons/alchemy_create_normal.png"), warnings, "alchemy_create_normal.png");
        validateExistingPng(assets.resolve("textures/gui/buttons/alchemy_create_hover.png"), warnings, "alchemy_create_hover.png");
        try {
            // Both a null result and a RuntimeException thrown by get are turned into warnings, so
            // the command still reports.
            if (GrandiaMenuTypes.ALCHEMY_TABLE.get() == null) {
                warnings.add("Alchemy table MenuType is not registered.");
            }
        } catch (RuntimeException exception) {
            warnings.add("Alchemy table MenuType is not available: " + exception.getMessage());
        }
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/dungeon/GrandiaDungeonEvents.java"), "openMenu", warnings, "Alchemy table should open its menu server-side.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/client/GrandiaClientModEvents.java"), "Alchemy table client screen registered", warnings, "Alchemy table client screen registration missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaAlchemyScreen.java"), "textures/gui/alchemy_table.png", warnings, "Alchemy table screen class missing or not using GUI texture.");
        // The count is fixed at 3, matching the three GUI textures, regardless of which checks
        // failed.
        return report(context.getSource(), "Grandia GUI validation", 3, warnings);
    }

    private static int validateWandSounds(CommandContext<CommandSourceStack> context) {
        List<String> warnings = new ArrayList<>();
        Path root = locateProjectRoot();
        Path assets = root.resolve("src/main/resources/assets/grandia_dungeons");
        Path wands = assets.resolve("sounds/wands");
        // A missing folder is only warned about; the event checks below still run.
        if (!Files.isDirectory(wands)) {
            warnings.add("Missing sounds/wands folder: " + wands);
        }
        JsonObject sounds = soundsJson(assets, warnings);
        int registered = 0;
        for (String type : GrandiaItems.WAND_TYPES) {
            // Strips the first eight characters, the length of "wand_of_", so "wand_of_fire" gives
            // event "wand.fire.cast". A type shorter than that prefix would make substring throw.
            String shortName = type.substring("wand_of_".length());
            String event = "wand." + shortName + ".cast";
            if (sounds == null || !sounds.has(event)) {
                warnings.add("sounds.json missing wand cast event: " + event);
            } else {
                // Counts wand cast events present in sounds.json; the support events below are
                // checked but not counted.
                registered++;
                // Each registered event's sound entries are resolved to files and checked one by
                // one.
                validateSoundFiles(assets, sounds.getAsJsonObject(event), warnings);
            }
        }
        // These shared wand events must exist too, and their referenced files are validated the
        // same way.
        for (String event : List.of("wand.fail", "wand.recharge", "wand.charge_full")) {
            if (sounds == null || !sounds.has(event)) {
                warnings.add("sounds.json missing wand support event: " + event);
            } else {
                validateSoundFiles(assets, sounds.getAsJsonObject(event), warnings);
            }
        }
        return report(context.getSource(), "Grandia wand sound validation", registered, warnings);
    }

    private static int validateBags(CommandContext<CommandSourceStack> context) {
        List<String> warnings = new ArrayList<>();
        Path root = locateProjectRoot();
        // The uncut source sheet is expected at the project root itself, not under resources.
        if (!Files.exists(root.resolve("bags.png"))) {
            warnings.add("Missing source bags.png at project root.");
        }
        Path textures = root.resolve("src/main/resources/assets/grandia_dungeons/textures/item/generated/bags");
        Path models = root.resolve("src/main/resources/assets/grandia_dungeons/models/item");
        // Maps item id to texture name; two items use a differently named texture. Insertion order
        // is kept so the logged index follows this order.
        Map<String, String> itemToTexture = new LinkedHashMap<>();
        itemToTexture.put("seed_bag", "seed_bag");
        itemToTexture.put("wand_bag", "wand_bag");
        itemToTexture.put("ring_artifact_bag", "trinket_bag");
        itemToTexture.put("armor_weapon_bag", "equipment_bag");
        itemToTexture.put("scroll_bag", "scroll_bag");
        itemToTexture.put("potion_bag", "potion_bag");
        // Incremented once for an existing texture and once for a model that references it, so six
        // fully correct bags give 12.
        int ok = 0;
        // 1-based position used only in the debug log.
        int index = 1;
        for (Map.Entry<String, String> entry : itemToTexture.entrySet()) {
            Path texture = textures.resolve(entry.getValue() + ".png");
            if (!Files.exists(texture)) {
                warnings.add("Missing sliced bag texture: " + texture);
            } else {
                ok++;
                GrandiaDungeons.LOGGER.debug("[Grandia] Bag texture sliced: index={}, type={}, file={}", index, entry.getValue(), texture);
            }
            Path model = models.resolve(entry.getKey() + ".json");
            if (!Files.exists(model)) {
                warnings.add("Missing bag item model: " + model);
            } else {
                try {
                    // The model must contain this reference as text, e.g. ring_artifact_bag.json
                    // must mention "grandia_dungeons:item/generated/bags/trinket_bag".
                    String expected = "grandia_dungeons:item/generated/bags/" + entry.getValue();
                    String text = Files.readString(model, StandardCharsets.UTF_8);
                    if (!text.contains(expected)) {
                        warnings.add("Bag model has wrong texture: " + model.getFileName() + " expected " + expected);
                    } else {
                        ok++;
                        GrandiaDungeons.LOGGER.debug("[Grandia] Bag model updated: item={}, texture={}", entry.getKey(), expected);
                    }
                } catch (IOException exception) {
                    warnings.add("Cannot inspect bag model " + model.getFileName() + ": " + exception.getMessage());
                }
            }
            index++;
        }
        // Each check below passes if the exact snippet appears anywhere in the named source file,
        // including the quoted case labels of the bag category switch.
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/dungeon/GrandiaDungeonEvents.java"), "Bag opened", warnings, "Right click should open bag GUI.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "case \"seed_bag\" -> \"seed\"", warnings, "Seed bag category filter missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "case \"wand_bag\" -> \"wand\"", warnings, "Wand bag category filter missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "case \"ring_artifact_bag\" -> \"ring\"", warnings, "Trinket bag category filter missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "case \"armor_weapon_bag\" -> isEquipment", warnings, "Equipment bag category filter missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "case \"scroll_bag\" -> \"scroll\"", warnings, "Scroll bag category filter missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "case \"potion_bag\" -> \"potion\"", warnings, "Potion bag category filter missing.");
        validateSourceContains(root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"), "Bag item rejected", warnings, "Invalid bag item rejection debug missing.");
        GrandiaDungeons.LOGGER.debug("[Grandia] Bag validation: textures={}, models={}", textures, models);
        return report(context.getSource(), "Grandia bag validation", ok, warnings);
    }

    /**
     * Concatenates seven fixed source files and searches the combined text, so a marker may live
     * in any of them. Files that do not exist are skipped without a warning.
     */
    private static int validateSourceMarkers(CommandSourceStack source, String title, List<String> markers) {
        List<String> warnings = new ArrayList<>();
        Path root = locateProjectRoot();
        List<Path> files = List.of(
                root.resolve("src/main/java/ru/rensafen/dungeons/dungeon/GrandiaDungeonEvents.java"),
                root.resolve("src/main/java/ru/rensafen/dungeons/dungeon/GrandiaExternalMobs.java"),
                root.resolve("src/main/java/ru/rensafen/dungeons/dungeon/GrandiaEquipment.java"),
                root.resolve("src/main/java/ru/rensafen/dungeons/dungeon/GrandiaBossFloorRules.java"),
                root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaBagMenu.java"),
                root.resolve("src/main/java/ru/rensafen/dungeons/inventory/GrandiaTraderMenu.java"),
                root.resolve("src/main/java/ru/rensafen/dungeons/client/GrandiaMusicController.java")
        );
        StringBuilder text = new StringBuilder();
        for (Path file : files) {
            if (Files.exists(file)) {
                try {
                    // The newline keeps the end of one file from joining the start of the next
                    // into a false match.
                    text.append(Files.readString(file, StandardCharsets.UTF_8)).append('\n');
                } catch (IOException exception) {
                    warnings.add("Cannot inspect " + file.getFileName() + ": " + exception.getMessage());
                }
            }
        }
        for (String marker : markers) {
            // Plain substring search; a marker found only in a comment or string still counts.
            if (!text.toString().contains(marker)) {
                warnings.add("Missing validation marker: " + marker);
            }
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] {} markers={}", title, markers);
        // Unreadable-file warnings are subtracted too, so the count can go negative: 3 markers
        // with one unreadable file and all 3 missing gives 3 - 4 = -1.
        return report(source, title, markers.size() - warnings.size(), warnings);
    }

    private static void validateSoundFiles(Path assets, JsonObject event, List<String> warnings) {
        // A null event, a missing "sounds" key or a non-array value yields one generic warning and
        // stops.
        if (event == null || !event.has("sounds") || !event.get("sounds").isJsonArray()) {
            warnings.add("Sound event has no sounds array.");
            return;
        }
        for (JsonElement sound : event.getAsJsonArray("sounds")) {
            // Entries may be plain strings or objects carrying a "name" field.
            String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
            // Drops any namespace: "grandia_dungeons:wands/fire_cast" becomes "wands/fire_cast",
            // checked as assets/sounds/wands/fire_cast.ogg.
            String path = name.contains(":") ? name.substring(name.indexOf(':') + 1) : name;
            // A music path is flagged but its file is still checked below.
            if (path.startsWith("music/")) {
                warnings.add("Music file registered as wand SFX: " + name);
            }
            Path file = assets.resolve("sounds").resolve(path + ".ogg");
            // Only existence of the .ogg path is tested; file contents are not read.
            if (!Files.exists(file)) {
                warnings.add("Referenced sound file is missing or not OGG: " + file);
            }
        }
    }

    private static JsonObject soundsJson(Path assets, List<String> warnings) {
        try {
            // A read error, malformed JSON or a non-object root all end in one warning and a null
            // result, which callers treat as every event missing.
            return JsonParser.parseString(Files.readString(assets.resolve("sounds.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            warnings.add("Invalid sounds.json: " + exception.getMessage());
            return null;
        }
    }

    private static void validateExistingPng(Path png, List<String> warnings, String label) {
        if (!Files.exists(png)) {
            warnings.add("Missing GUI texture: " + label + " -> " + png);
        }
    }

    private static void validateSourceContains(Path file, String expected, List<String> warnings, String label) {
        try {
            // A missing file and a file without the text both add the caller's label; only a read
            // failure adds a different message.
            if (!Files.exists(file) || !Files.readString(file, StandardCharsets.UTF_8).contains(expected)) {
                warnings.add(label);
            }
        } catch (IOException exception) {
            warnings.add("Cannot inspect " + file + ": " + exception.getMessage());
        }
    }

    private static Path texturePath(Path assets, String resource) {
        // The namespace before ':' is dropped and no extension is added, so the resource must name
        // the file exactly.
        String path = resource.contains(":") ? resource.substring(resource.indexOf(':') + 1) : resource;
        // "textures/x.png" resolves to assets/textures/x.png, while "projectile/x.png" gets the
        // prefix added and lands at the same layout.
        if (path.startsWith("textures/")) {
            return assets.resolve(path);
        }
        return assets.resolve("textures").resolve(path);
    }

    private static int report(CommandSourceStack source, String label, int count, List<String> warnings) {
        // One summary line, sent only to the command source and not broadcast to other operators.
        source.sendSuccess(() -> Component.literal(label + ": count=" + count + ", warnings=" + warnings.size()), false);
        // At most the first 20 warnings are sent as failure messages; the summary still shows the
        // full total.
        for (int i = 0; i < Math.min(20, warnings.size()); i++) {
            source.sendFailure(Component.literal(warnings.get(i)));
        }
        // This becomes the command's result: 1 when clean, 0 when any warning was raised.
        return warnings.isEmpty() ? 1 : 0;
    }

    // Finds the development checkout that holds the mod's sources, falling back to the game directory.
    private static Path locateProjectRoot() {
        Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        // Tried in order: the game directory, its parent, then the process working directory.
        // getParent is null at a filesystem root, hence the null check.
        for (Path candidate : Arrays.asList(gameDir, gameDir.getParent(), Path.of("").toAbsolutePath().normalize())) {
            if (candidate != null && Files.exists(candidate.resolve("src/main/resources/assets/grandia_dungeons"))) {
                return candidate;
            }
        }
        // Returning the game directory even without the assets folder lets every later check fail
        // as a plain missing-file warning.
        return gameDir;
    }
}
