/*
 * Registers one operator-only "/grandia" Brigadier command tree when NeoForge fires
 * RegisterCommandsEvent, and routes each branch to a private static handler that returns the
 * Brigadier result count. The player-data editors (exp, level, money, points, skills, hunger,
 * classes, backpack, floor, dungeon regen, HUD debug) first pass through checkMode, which reads
 * one static flag that only "/grandia commands <bool>" flips; the flag is shared by every operator
 * and player and lives only in memory. The subclass, ability, journal, debug and validate branches
 * skip that gate. Most editors delegate to GrandiaPlayerData and then read the stored value back
 * for feedback. The validate branches gather warning strings into a list from registries, items
 * and files found through locateProjectRoot or the config folder, then send a summary line plus
 * failure lines and return 1 only when nothing was flagged.
 */
package ru.rensafen.dungeons.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaClassSelectionHandler;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaRunTracker;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.data.GrandiaSubclass;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEpicFightCompat;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.dungeon.GrandiaExternalMobs;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaAlchemy;
import ru.rensafen.dungeons.system.GrandiaGrassDew;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaCommands {
    /**
     * Matches a model entry such as "layer0": "grandia_dungeons:item/generated/foods/food_01",
     * with any whitespace around the colon, and captures the path after item/ (here
     * generated/foods/food_01) up to the closing quote. validateModelTextures turns that capture
     * into textures/item/<capture>.png. Only the layer0 key in this mod's namespace is matched;
     * other layers and other namespaces are never checked.
     */
    private static final Pattern GRANDIA_ITEM_LAYER0 = Pattern.compile("\"layer0\"\\s*:\\s*\"grandia_dungeons:item/([^\"]+)\"");
    // Player-data editing commands stay blocked until enabled via "/grandia commands true".
    private static boolean commandModeEnabled = false;

    /**
     * All state and handlers are static, so the private constructor keeps callers from making
     * instances.
     */
    private GrandiaCommands() {
    }

    /**
     * Runs once for each command registration event and rebuilds the whole tree from scratch. The
     * permission check on the root literal (level 2) applies to every branch below it, the
     * "commands" toggle included. Most branches take an optional trailing "target" player
     * argument; when it is left out, the handler is given self(source), which fails for a console
     * or command-block source, so those sources must always name a target.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Brigadier enforces the argument ranges before any handler runs: exp, money and points
        // amounts are 0 or more; level add is -MAX_LEVEL..MAX_LEVEL and level set is 1..MAX_LEVEL;
        // hunger add is -100..100 and hunger set is 0..100; skill and backpack levels are 0..15;
        // floors are 1..MAX_FLOOR. "floor set" and "dungeon goto" call the same setFloor handler.
        // The subclass, ability, journal and progression branches have no target form and only act
        // on the caller.
        event.getDispatcher().register(Commands.literal("grandia")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("commands")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setCommandMode(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("huddebug")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setHudDebug(context.getSource(), self(context.getSource()), BoolArgumentType.getBool(context, "enabled")))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> setHudDebug(context.getSource(), EntityArgument.getPlayer(context, "target"), BoolArgumentType.getBool(context, "enabled"))))))
                .then(Commands.literal("exp")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> addExp(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> addExp(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> setExp(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setExp(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.literal("level")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(-GrandiaPlayerData.MAX_LEVEL, GrandiaPlayerData.MAX_LEVEL))
                                        .executes(context -> addLevel(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> addLevel(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, GrandiaPlayerData.MAX_LEVEL))
                                        .executes(context -> setLevel(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setLevel(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.literal("money")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> addCoins(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> addCoins(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> setCoins(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setCoins(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.literal("points")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> addPoints(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> addPoints(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> setPoints(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setPoints(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.literal("skill")
                        .then(Commands.literal("list")
                                .executes(context -> listSkills(context.getSource(), self(context.getSource())))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> listSkills(context.getSource(), EntityArgument.getPlayer(context, "target")))))
                        .then(Commands.literal("add")
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Suggestions are only tab-completion hints; a typed
                                            // id outside GrandiaSkill.IDS still reaches the
                                            // handler, where parseSkill rejects it.
                                            for (String id : GrandiaSkill.IDS) {
                                                builder.suggest(id);
                                            }
                                            // Completes the suggestion future straight away, since
                                            // the id list is a static array that needs no lookup.
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> addSkill(context.getSource(), self(context.getSource()), StringArgumentType.getString(context, "skill")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> addSkill(context.getSource(), EntityArgument.getPlayer(context, "target"), StringArgumentType.getString(context, "skill"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Same id list as the "add" branch, so both forms
                                            // offer identical completions.
                                            for (String id : GrandiaSkill.IDS) {
                                                builder.suggest(id);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 15))
                                                .executes(context -> setSkill(context.getSource(), self(context.getSource()), StringArgumentType.getString(context, "skill"), IntegerArgumentType.getInteger(context, "level")))
                                                .then(Commands.argument("target", EntityArgument.player())
                                                        .executes(context -> setSkill(context.getSource(), EntityArgument.getPlayer(context, "target"), StringArgumentType.getString(context, "skill"), IntegerArgumentType.getInteger(context, "level"))))))))
                .then(Commands.literal("hunger")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(-100, 100))
                                        .executes(context -> addHunger(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> addHunger(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 100))
                                        .executes(context -> setHunger(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "amount")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setHunger(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.literal("class")
                        .then(Commands.literal("list")
                                .executes(context -> listClasses(context.getSource(), self(context.getSource())))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> listClasses(context.getSource(), EntityArgument.getPlayer(context, "target")))))
                        .then(Commands.literal("unlock")
                                .then(Commands.argument("class", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // "all" is offered ahead of the class ids;
                                            // unlockClassCommand also takes "*" as a synonym,
                                            // which is accepted but never suggested.
                                            builder.suggest("all");
                                            for (String id : GrandiaClass.IDS) {
                                                builder.suggest(id);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> unlockClassCommand(context.getSource(), self(context.getSource()), StringArgumentType.getString(context, "class")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> unlockClassCommand(context.getSource(), EntityArgument.getPlayer(context, "target"), StringArgumentType.getString(context, "class"))))))
                        .then(Commands.literal("unlock_all")
                                .executes(context -> unlockAllClasses(context.getSource(), self(context.getSource())))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> unlockAllClasses(context.getSource(), EntityArgument.getPlayer(context, "target")))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("class", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Only real class ids are suggested here, since
                                            // setClass has no "all" shortcut and would reject it
                                            // in parseClass.
                                            for (String id : GrandiaClass.IDS) {
                                                builder.suggest(id);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> setClass(context.getSource(), self(context.getSource()), StringArgumentType.getString(context, "class")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setClass(context.getSource(), EntityArgument.getPlayer(context, "target"), StringArgumentType.getString(context, "class")))))))
                .then(Commands.literal("subclass")
                        .then(Commands.literal("list")
                                .executes(context -> listSubclasses(context.getSource(), self(context.getSource()))))
                        .then(Commands.literal("set")
                                .then(Commands.argument("subclass", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Every subclass id is offered whatever the caller's
                                            // class is; whether a given choice is allowed is left
                                            // to GrandiaPlayerData.forceSetSubclass in
                                            // chooseSubclass.
                                            for (String id : GrandiaSubclass.IDS) {
                                                builder.suggest(id);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> chooseSubclass(context.getSource(), self(context.getSource()), StringArgumentType.getString(context, "subclass")))))
                        .then(Commands.literal("clear")
                                .executes(context -> clearSubclass(context.getSource(), self(context.getSource()))))
                        .then(Commands.literal("choice")
                                .executes(context -> openSubclassChoice(context.getSource(), self(context.getSource())))))
                .then(Commands.literal("backpack")
                        .then(Commands.literal("set")
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 15))
                                        .executes(context -> setBackpack(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "level")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setBackpack(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "level")))))))
                .then(Commands.literal("floor")
                        .then(Commands.literal("set")
                                .then(Commands.argument("floor", IntegerArgumentType.integer(1, GrandiaPlayerData.MAX_FLOOR))
                                        .executes(context -> setFloor(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "floor")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setFloor(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "floor")))))))
                .then(Commands.literal("dungeon")
                        .then(Commands.literal("regen")
                                .executes(context -> regenerateDungeon(context.getSource(), self(context.getSource())))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> regenerateDungeon(context.getSource(), EntityArgument.getPlayer(context, "target")))))
                        .then(Commands.literal("goto")
                                .then(Commands.argument("floor", IntegerArgumentType.integer(1, GrandiaPlayerData.MAX_FLOOR))
                                        .executes(context -> setFloor(context.getSource(), self(context.getSource()), IntegerArgumentType.getInteger(context, "floor")))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> setFloor(context.getSource(), EntityArgument.getPlayer(context, "target"), IntegerArgumentType.getInteger(context, "floor")))))))
                .then(Commands.literal("ability")
                        .executes(context -> useAbility(context.getSource(), self(context.getSource()))))
                .then(Commands.literal("journal")
                        .executes(context -> showJournal(context.getSource(), self(context.getSource()))))
                .then(Commands.literal("debug")
                        .then(Commands.literal("dump_entities")
                                .executes(context -> dumpEntities(context.getSource(), ""))
                                .then(Commands.argument("modid", StringArgumentType.word())
                                        .executes(context -> dumpEntities(context.getSource(), StringArgumentType.getString(context, "modid")))))
                        .then(Commands.literal("dump_items")
                                .executes(context -> dumpItems(context.getSource(), ""))
                                .then(Commands.argument("modid", StringArgumentType.word())
                                        .executes(context -> dumpItems(context.getSource(), StringArgumentType.getString(context, "modid")))))
                        .then(Commands.literal("generate_epicfight_capabilities")
                                .executes(context -> generateEpicFightCapabilities(context.getSource())))
                        .then(Commands.literal("reload_mobs")
                                .executes(context -> reloadExternalMobs(context.getSource()))))
                .then(Commands.literal("validate")
                        .then(Commands.literal("loot")
                                .executes(context -> validateLoot(context.getSource())))
                        .then(Commands.literal("consumables")
                                .executes(context -> validateConsumables(context.getSource())))
                        .then(Commands.literal("dew")
                                .executes(context -> validateDew(context.getSource())))
                        .then(Commands.literal("traps")
                                .executes(context -> validateTraps(context.getSource())))
                        .then(Commands.literal("identification")
                                .executes(context -> validateIdentification(context.getSource())))
                        .then(Commands.literal("keys")
                                .executes(context -> validateKeys(context.getSource(), self(context.getSource()))))
                        .then(Commands.literal("item_mappings")
                                .executes(context -> validateItemMappings(context.getSource())))
                        .then(Commands.literal("texture_sheets")
                                .executes(context -> validateTextureSheets(context.getSource())))
                        .then(Commands.literal("grass_dew")
                                .executes(context -> validateGrassDew(context.getSource())))
                        .then(Commands.literal("alchemy")
                                .executes(context -> validateAlchemy(context.getSource())))
                        .then(Commands.literal("progression")
                                .executes(context -> validateProgression(context.getSource(), self(context.getSource())))))
        );
    }

    /**
     * getPlayerOrException throws CommandSyntaxException when the source is not a player, and
     * Brigadier turns that into the usual command error, so a self-targeted form run from the
     * console fails before the handler body runs.
     */
    private static ServerPlayer self(CommandSourceStack source) throws CommandSyntaxException {
        return source.getPlayerOrException();
    }

    /**
     * Deliberately skips checkMode, because it is the only way to turn the gate on. The flag is
     * set before the feedback is built, and passing true lets the confirmation be broadcast to
     * other operators and logged.
     */
    private static int setCommandMode(CommandSourceStack source, boolean enabled) {
        commandModeEnabled = enabled;
        source.sendSuccess(() -> Component.translatable("command.grandia.command_mode", Component.translatable(enabled ? "command.grandia.state.enabled" : "command.grandia.state.disabled")), true);
        return 1;
    }

    /**
     * The flag is stored per player UUID in GrandiaPlayerData; the feedback names the target
     * player, not the caller.
     */
    private static int setHudDebug(CommandSourceStack source, ServerPlayer player, boolean enabled) {
        if (!checkMode(source)) {
            return 0;
        }
        GrandiaPlayerData.setHudDebug(player.getUUID(), enabled);
        source.sendSuccess(() -> Component.translatable("command.grandia.hud_debug", player.getName(), Component.translatable(enabled ? "command.grandia.state.enabled" : "command.grandia.state.disabled")), true);
        return 1;
    }

    /**
     * Central gate for the data editors: when the flag is off, it sends one localized failure and
     * returns false, and every caller then returns 0 so Brigadier counts the command as producing
     * no result. No state is touched on the refusal path.
     */
    private static boolean checkMode(CommandSourceStack source) {
        if (commandModeEnabled) {
            return true;
        }
        source.sendFailure(Component.translatable("command.grandia.command_mode_disabled"));
        return false;
    }

    /**
     * The exp shown is read back from GrandiaPlayerData after the change rather than echoed from
     * amount, so it shows whatever was actually stored. The int that addExp returns decides
     * whether a second level-up line is sent: a positive value is passed into that line together
     * with the new max health, while 0 sends only the exp value.
     */
    private static int addExp(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        int gained = GrandiaPlayerData.addExp(player, amount);
        sendValue(source, player, "command.grandia.value.exp", GrandiaPlayerData.getExp(player.getUUID()));
        if (gained > 0) {
            source.sendSuccess(() -> Component.translatable("command.grandia.level_up", gained, GrandiaPlayerData.getMaxHealth(player.getUUID())), true);
        }
        return 1;
    }

    /**
     * Mirrors addExp except that the stored exp is replaced instead of increased; an amount of 0
     * is allowed and sends no level-up line unless setExp itself returns a positive number.
     */
    private static int setExp(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        int gained = GrandiaPlayerData.setExp(player, amount);
        sendValue(source, player, "command.grandia.value.exp", GrandiaPlayerData.getExp(player.getUUID()));
        if (gained > 0) {
            source.sendSuccess(() -> Component.translatable("command.grandia.level_up", gained, GrandiaPlayerData.getMaxHealth(player.getUUID())), true);
        }
        return 1;
    }

    /**
     * The third argument is true only for a positive amount, and the same test picks the feedback
     * key. Example: amount 3 passes true and reports "max_hp_full_heal"; amount -2 or 0 passes
     * false and reports plain "max_hp". The max health in the message is read after the change.
     */
    private static int addLevel(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.addLevel(player, amount, amount > 0);
        sendValue(source, player, "command.grandia.value.level", GrandiaPlayerData.getLevel(player.getUUID()));
        source.sendSuccess(() -> Component.translatable(amount > 0 ? "command.grandia.max_hp_full_heal" : "command.grandia.max_hp", GrandiaPlayerData.getMaxHealth(player.getUUID())), true);
        return 1;
    }

    /**
     * oldLevel has to be captured before setLevel runs, because the heal flag and the message key
     * both compare against the previous level. Example: going from 5 to 8 gives true and the
     * full-heal message; setting 5 again, or dropping to 3, gives false.
     */
    private static int setLevel(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        int oldLevel = GrandiaPlayerData.getLevel(player.getUUID());
        GrandiaPlayerData.setLevel(player, amount, amount > oldLevel);
        sendValue(source, player, "command.grandia.value.level", GrandiaPlayerData.getLevel(player.getUUID()));
        source.sendSuccess(() -> Component.translatable(amount > oldLevel ? "command.grandia.max_hp_full_heal" : "command.grandia.max_hp", GrandiaPlayerData.getMaxHealth(player.getUUID())), true);
        return 1;
    }

    /**
     * The coin handlers pass only the UUID, unlike exp and level, which take the ServerPlayer;
     * feedback again reads the stored balance back instead of echoing amount.
     */
    private static int addCoins(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.addCoins(player.getUUID(), amount);
        sendValue(source, player, "command.grandia.value.cursed_coins", GrandiaPlayerData.getCoins(player.getUUID()));
        return 1;
    }

    /**
     * A set of 0 is allowed by the argument range and simply zeroes the stored balance.
     */
    private static int setCoins(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.setCoins(player.getUUID(), amount);
        sendValue(source, player, "command.grandia.value.cursed_coins", GrandiaPlayerData.getCoins(player.getUUID()));
        return 1;
    }

    /**
     * The skill-point handlers follow the same add/set pattern as coins and report the value read
     * back afterwards.
     */
    private static int addPoints(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.addSkillPoints(player.getUUID(), amount);
        sendValue(source, player, "command.grandia.value.skill_points", GrandiaPlayerData.getSkillPoints(player.getUUID()));
        return 1;
    }

    private static int setPoints(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.setSkillPoints(player.getUUID(), amount);
        sendValue(source, player, "command.grandia.value.skill_points", GrandiaPlayerData.getSkillPoints(player.getUUID()));
        return 1;
    }

    /**
     * Sends a header with the target's class and unspent points, then one line per skill that
     * GrandiaSkill.forClass returns for that class, so skills of other classes are never listed.
     * The lines are not broadcast (false), because a listing changes nothing.
     */
    private static int listSkills(CommandSourceStack source, ServerPlayer player) {
        if (!checkMode(source)) return 0;
        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        int points = GrandiaPlayerData.getSkillPoints(player.getUUID());
        source.sendSuccess(() -> Component.translatable(
                "command.grandia.skill_list_header",
                player.getName(),
                Component.translatable("class.grandia_dungeons." + grandiaClass.id()),
                points), false);
        for (GrandiaSkill skill : GrandiaSkill.forClass(grandiaClass)) {
            // The level is read into a local on each pass because the feedback lambda needs an
            // effectively final value captured for that skill.
            int level = GrandiaPlayerData.getSkillLevel(player.getUUID(), skill);
            source.sendSuccess(() -> Component.translatable(
                    "command.grandia.skill_list_line",
                    Component.translatable("skill.grandia_dungeons." + skill.id()),
                    level,
                    skill.maxLevel()), false);
        }
        return 1;
    }

    /**
     * Steps run in a fixed order: parse the id, refuse skills that belong to another class, then
     * try upgradeSkill. Only after a successful upgrade are the class skill effects refreshed, so
     * refused attempts leave the player's effects untouched. The failure message shows current
     * level, max level and points so the operator can see why the upgrade was refused.
     */
    private static int addSkill(CommandSourceStack source, ServerPlayer player, String skillId) {
        if (!checkMode(source)) return 0;
        GrandiaSkill skill = parseSkill(source, skillId);
        if (skill == null) return 0;
        if (!GrandiaPlayerData.isSkillForCurrentClass(player.getUUID(), skill)) {
            source.sendFailure(Component.translatable(
                    "command.grandia.skill_wrong_class",
                    Component.translatable("skill.grandia_dungeons." + skill.id()),
                    Component.translatable("class.grandia_dungeons." + skill.grandiaClass().id()),
                    Component.translatable("class.grandia_dungeons." + GrandiaPlayerData.getGrandiaClass(player.getUUID()).id())));
            return 0;
        }
        // upgradeSkill returns false when it will not raise the level; the feedback then reads the
        // unchanged level and points straight from GrandiaPlayerData.
        if (!GrandiaPlayerData.upgradeSkill(player.getUUID(), skill)) {
            source.sendFailure(Component.translatable(
                    "command.grandia.skill_cannot_upgrade",
                    Component.translatable("skill.grandia_dungeons." + skill.id()),
                    GrandiaPlayerData.getSkillLevel(player.getUUID(), skill),
                    skill.maxLevel(),
                    GrandiaPlayerData.getSkillPoints(player.getUUID())));
            return 0;
        }
        GrandiaEquipment.refreshClassSkillEffects(player);
        source.sendSuccess(() -> Component.translatable(
                "command.grandia.skill_upgraded",
                player.getName(),
                Component.translatable("skill.grandia_dungeons." + skill.id()),
                GrandiaPlayerData.getSkillLevel(player.getUUID(), skill),
                skill.maxLevel(),
                GrandiaPlayerData.getSkillPoints(player.getUUID())), true);
        return 1;
    }

    /**
     * Unlike addSkill, there is no class-ownership check here, so an operator can set a skill that
     * belongs to another class. The effects are refreshed after the write, and the message reports
     * the level read back rather than the requested one.
     */
    private static int setSkill(CommandSourceStack source, ServerPlayer player, String skillId, int level) {
        if (!checkMode(source)) return 0;
        GrandiaSkill skill = parseSkill(source, skillId);
        if (skill == null) return 0;
        GrandiaPlayerData.setSkillLevel(player.getUUID(), skill, level);
        GrandiaEquipment.refreshClassSkillEffects(player);
        source.sendSuccess(() -> Component.translatable(
                "command.grandia.skill_set",
                player.getName(),
                Component.translatable("skill.grandia_dungeons." + skill.id()),
                GrandiaPlayerData.getSkillLevel(player.getUUID(), skill),
                skill.maxLevel()), true);
        return 1;
    }

    /**
     * GrandiaSkill.byId throws IllegalArgumentException for an unknown id; this turns that into a
     * failure message listing every valid id and a null result, which callers check before
     * returning 0. Any other exception type still propagates.
     */
    private static GrandiaSkill parseSkill(CommandSourceStack source, String skillId) {
        try {
            return GrandiaSkill.byId(skillId);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.grandia.skill_unknown", String.join(", ", GrandiaSkill.IDS)));
            return null;
        }
    }

    /**
     * The add range -100..100 lets one call move hunger either way; the reported hunger is read
     * back after GrandiaPlayerData applies the change.
     */
    private static int addHunger(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.addHunger(player.getUUID(), amount);
        sendValue(source, player, "command.grandia.value.hunger", GrandiaPlayerData.getHunger(player.getUUID()));
        return 1;
    }

    private static int setHunger(CommandSourceStack source, ServerPlayer player, int amount) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.setHunger(player.getUUID(), amount);
        sendValue(source, player, "command.grandia.value.hunger", GrandiaPlayerData.getHunger(player.getUUID()));
        return 1;
    }

    /**
     * Walks every GrandiaClass in enum order and builds each line from two lookups: unlocked or
     * locked, and a marker for the class compared by identity with the current one. Exactly one
     * line carries the current marker, since enum constants are singletons.
     */
    private static int listClasses(CommandSourceStack source, ServerPlayer player) {
        if (!checkMode(source)) return 0;
        GrandiaClass currentClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        source.sendSuccess(() -> Component.translatable("command.grandia.class_list_header", player.getName()), false);
        for (GrandiaClass grandiaClass : GrandiaClass.values()) {
            boolean unlocked = GrandiaPlayerData.isClassUnlocked(player.getUUID(), grandiaClass);
            boolean current = currentClass == grandiaClass;
            Component state = Component.translatable(unlocked ? "command.grandia.state.unlocked" : "command.grandia.state.locked");
            Component marker = Component.translatable(current ? "command.grandia.class_current_marker" : "command.grandia.class_empty_marker");
            source.sendSuccess(() -> Component.translatable(
                    "command.grandia.class_list_line",
                    marker,
                    Component.translatable("class.grandia_dungeons." + grandiaClass.id()),
                    state), false);
        }
        return 1;
    }

    /**
     * "all" in any case, or "*", hands over to unlockAllClasses, which runs checkMode again. For a
     * single class, unlockClass returns whether anything changed: the player gets a chat notice
     * only on a real unlock, and an already-unlocked class is reported as a success that is not
     * broadcast. Both paths return 1.
     */
    private static int unlockClassCommand(CommandSourceStack source, ServerPlayer player, String classId) {
        if (!checkMode(source)) return 0;
        if ("all".equalsIgnoreCase(classId) || "*".equals(classId)) {
            return unlockAllClasses(source, player);
        }
        GrandiaClass grandiaClass = parseClass(source, classId);
        if (grandiaClass == null) return 0;
        boolean changed = GrandiaPlayerData.unlockClass(player.getUUID(), grandiaClass);
        if (changed) {
            source.sendSuccess(() -> Component.translatable(
                    "command.grandia.class_unlocked",
                    player.getName(),
                    Component.translatable("class.grandia_dungeons." + grandiaClass.id())), true);
            player.displayClientMessage(Component.translatable(
                    "message.grandia_dungeons.class_unlocked",
                    Component.translatable("class.grandia_dungeons." + grandiaClass.id())), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.grandia.class_already_unlocked",
                    player.getName(),
                    Component.translatable("class.grandia_dungeons." + grandiaClass.id())), false);
        }
        return 1;
    }

    /**
     * Counts only the classes whose unlock call reports a change. Example: with two of the classes
     * still locked, the message reads 2 out of the full enum size and the player is notified; if
     * all were already unlocked, the count is 0, the player gets no message, and the command still
     * returns 1.
     */
    private static int unlockAllClasses(CommandSourceStack source, ServerPlayer player) {
        if (!checkMode(source)) return 0;
        int changed = 0;
        for (GrandiaClass grandiaClass : GrandiaClass.values()) {
            if (GrandiaPlayerData.unlockClass(player.getUUID(), grandiaClass)) {
                changed++;
            }
        }
        // Copied into a new local because the loop counter is reassigned and so cannot be captured
        // by the feedback lambda.
        int changedCount = changed;
        int totalClasses = GrandiaClass.values().length;
        source.sendSuccess(() -> Component.translatable(
                "command.grandia.class_unlocked_all",
                player.getName(),
                changedCount,
                totalClasses), true);
        if (changedCount > 0) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.class_unlocked_all", changedCount), false);
        }
        return 1;
    }

    /**
     * Same pattern as parseSkill: an unknown id becomes a failure listing GrandiaClass.IDS and a
     * null return.
     */
    private static GrandiaClass parseClass(CommandSourceStack source, String classId) {
        try {
            return GrandiaClass.byId(classId);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.grandia.class_unknown", String.join(", ", GrandiaClass.IDS)));
            return null;
        }
    }

    /**
     * A locked class is unlocked first, with its own feedback line, so the target never ends up
     * with a current class it has not unlocked. The class is then set and marked as selected, and
     * the skill effects are refreshed last so they match the new class rather than the old one.
     */
    private static int setClass(CommandSourceStack source, ServerPlayer player, String classId) {
        if (!checkMode(source)) return 0;
        GrandiaClass grandiaClass = parseClass(source, classId);
        if (grandiaClass == null) {
            return 0;
        }
        if (!GrandiaPlayerData.isClassUnlocked(player.getUUID(), grandiaClass)) {
            GrandiaPlayerData.unlockClass(player.getUUID(), grandiaClass);
            source.sendSuccess(() -> Component.translatable(
                    "command.grandia.class_auto_unlocked",
                    player.getName(),
                    Component.translatable("class.grandia_dungeons." + grandiaClass.id())), true);
        }
        GrandiaPlayerData.setGrandiaClass(player.getUUID(), grandiaClass);
        GrandiaPlayerData.setClassSelected(player.getUUID(), true);
        GrandiaEquipment.refreshClassSkillEffects(player);
        source.sendSuccess(() -> Component.translatable("command.grandia.class_set", player.getName(), Component.translatable("class.grandia_dungeons." + grandiaClass.id())), true);
        return 1;
    }

    /**
     * The backpack level is stored before the accessory slot is touched. Level 0 (the only value
     * at or below 0 the argument allows) empties the backpack slot. Any other level puts a fresh
     * backpack item in the slot, but only when getBackpackByLevel knows an item for that level;
     * otherwise the slot keeps whatever it held. The visible storage rows are read afterwards so
     * the message reflects both changes.
     */
    private static int setBackpack(CommandSourceStack source, ServerPlayer player, int level) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.setBackpackLevel(player.getUUID(), level);
        if (level <= 0) {
            GrandiaExtraSlotsData.getAccessories(player.getUUID()).setItem(GrandiaExtraSlotsData.BACKPACK_SLOT, ItemStack.EMPTY);
        }
        else {
            Item backpack = GrandiaItems.getBackpackByLevel(level);
            if (backpack != null) {
                GrandiaExtraSlotsData.getAccessories(player.getUUID()).setItem(GrandiaExtraSlotsData.BACKPACK_SLOT, new ItemStack(backpack));
            }
        }
        int visibleRows = GrandiaExtraSlotsData.getVisibleStorageRows(player.getUUID());
        source.sendSuccess(() -> Component.translatable("command.grandia.backpack_set", player.getName(), visibleRows), true);
        return 1;
    }

    /**
     * The floor is stored before generation so the generator and the feedback both see the new
     * value; generateAndTeleport then builds the floor and moves the player there.
     */
    private static int setFloor(CommandSourceStack source, ServerPlayer player, int floor) {
        if (!checkMode(source)) return 0;
        GrandiaPlayerData.setFloor(player.getUUID(), floor);
        GrandiaDungeonGenerator.generateAndTeleport(player, floor);
        // The total shown is MAX_FLOOR, the same bound the floor argument uses.
        source.sendSuccess(() -> Component.translatable("command.grandia.floor_set", player.getName(), GrandiaPlayerData.getFloor(player.getUUID()), GrandiaPlayerData.MAX_FLOOR), true);
        return 1;
    }

    /**
     * Rebuilds the floor the player already has stored rather than taking an argument. The
     * feedback is a plain literal, not a translation key, so it is always English.
     */
    private static int regenerateDungeon(CommandSourceStack source, ServerPlayer player) {
        if (!checkMode(source)) return 0;
        int floor = GrandiaPlayerData.getFloor(player.getUUID());
        GrandiaDungeonGenerator.regenerateAndTeleport(player, floor);
        source.sendSuccess(() -> Component.literal("Grandia dungeon floor " + floor + " regenerated for " + player.getName().getString()), true);
        return 1;
    }

    /**
     * Writes the ids of every registered entity type, or only those whose namespace exactly equals
     * the trimmed, lower-cased modid, sorted as strings, to
     * config/grandia_dungeons/entity_dump_<modid or all>.txt with one id per line. An existing
     * dump of the same name is replaced. It returns the number of ids written, so a filter
     * matching nothing returns 0 just like a write failure. No checkMode gate applies.
     */
    private static int dumpEntities(CommandSourceStack source, String modid) {
        String normalizedModid = modid == null ? "" : modid.trim().toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (normalizedModid.isEmpty() || id.getNamespace().equals(normalizedModid)) {
                ids.add(id.toString());
            }
        }
        ids.sort(Comparator.naturalOrder());
        try {
            java.nio.file.Path dir = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");
            java.nio.file.Files.createDirectories(dir);
            String suffix = normalizedModid.isEmpty() ? "all" : normalizedModid;
            java.nio.file.Path out = dir.resolve("entity_dump_" + suffix + ".txt");
            java.nio.file.Files.write(out, ids, StandardCharsets.UTF_8);
            // Up to 12 ids are previewed in chat; with an empty list a fixed placeholder text is
            // shown instead of the joined string.
            int previewCount = Math.min(12, ids.size());
            String preview = previewCount == 0 ? "нет entity" : String.join(", ", ids.subList(0, previewCount));
            source.sendSuccess(() -> Component.literal("Grandia entity dump: " + ids.size() + " entries -> " + out + " | " + preview), false);
            return ids.size();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Не удалось записать entity dump: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Not gated by command mode; the reload itself lives in GrandiaExternalMobs, and the
     * confirmation is broadcast to operators.
     */
    private static int reloadExternalMobs(CommandSourceStack source) {
        GrandiaExternalMobs.reload();
        source.sendSuccess(() -> Component.literal("Grandia external mob configs reloaded."), true);
        return 1;
    }

    /**
     * The raw modid, possibly empty, is handed to GrandiaEquipment unnormalized. The result count
     * returned to Brigadier is the number of equipment entries dumped, so an empty dump returns 0.
     */
    private static int dumpItems(CommandSourceStack source, String modid) {
        GrandiaEquipment.DumpResult result = GrandiaEquipment.dumpItems(modid);
        source.sendSuccess(() -> Component.literal("Grandia item dump: " + result.itemCount() + " equipment entries -> " + result.path() + ", added to equipment_strength.json: " + result.addedConfigEntries()), false);
        return result.itemCount();
    }

    /**
     * Reports generated, preview and skipped counts, then at most 5 warnings as failure lines
     * after a line giving the shown and total counts. Math.max makes the result at least 1, so the
     * command counts as having run even when nothing was generated.
     */
    private static int generateEpicFightCapabilities(CommandSourceStack source) {
        GrandiaEpicFightCompat.GenerationResult result = GrandiaEpicFightCompat.generateCapabilities();
        source.sendSuccess(() -> Component.literal("Grandia Epic Fight capabilities: generated=" + result.generatedCount() + ", preview=" + result.previewCount() + ", skipped=" + result.skippedCount() + ", config=" + result.mappingConfig()), true);
        if (result.resourcesRoot() != null) {
            source.sendSuccess(() -> Component.literal("Embedded resources root: " + result.resourcesRoot()), false);
        }
        if (!result.warnings().isEmpty()) {
            source.sendFailure(Component.literal("Warnings: " + Math.min(result.warnings().size(), 5) + " shown of " + result.warnings().size()));
            for (int i = 0; i < Math.min(result.warnings().size(), 5); i++) {
                source.sendFailure(Component.literal(result.warnings().get(i)));
            }
        }
        return Math.max(1, result.generatedCount());
    }

    /**
     * The result's warnings are copied into a new mutable list so validateLootResources can append
     * the file-based checks to them. The summary counts both sets, but at most 12 warnings are
     * printed; the command returns 1 only when the combined list is empty.
     */
    private static int validateLoot(CommandSourceStack source) {
        GrandiaEquipment.LootValidationResult result = GrandiaEquipment.validateLoot();
        List<String> warnings = new ArrayList<>(result.warnings());
        validateLootResources(warnings);
        source.sendSuccess(() -> Component.literal("Grandia loot validation: equipment=" + result.equipmentCount() + ", consumables=" + result.consumableCount()
                + ", removed=" + result.removedCount() + ", warnings=" + warnings.size()), true);
        for (int i = 0; i < Math.min(12, warnings.size()); i++) {
            source.sendFailure(Component.literal(warnings.get(i)));
        }
        return warnings.isEmpty() ? 1 : 0;
    }

    /**
     * Only the consumable pools are checked here; the first 12 warnings are shown and any warning
     * makes the result 0.
     */
    private static int validateConsumables(CommandSourceStack source) {
        GrandiaEquipment.LootValidationResult result = GrandiaEquipment.validateConsumablePools();
        source.sendSuccess(() -> Component.literal("Grandia consumable validation: types=" + result.consumableCount() + ", warnings=" + result.warnings().size()), true);
        for (int i = 0; i < Math.min(12, result.warnings().size()); i++) {
            source.sendFailure(Component.literal(result.warnings().get(i)));
        }
        return result.warnings().isEmpty() ? 1 : 0;
    }

    /**
     * Starts from GrandiaGrassDew's own warnings, then builds a fresh waterskin, turns it into a
     * starter winebag, and checks its custom data flags, where getBoolean reads a missing key as
     * false. A wrong capacity trips both the combined 0/32 check and the capacity-only check, so
     * it produces two warnings. The bag is then filled to 32 to test full detection, followed by
     * checks on the ankh items and the source markers. All warnings are printed, with no cap.
     */
    private static int validateDew(CommandSourceStack source) {
        List<String> warnings = new ArrayList<>(GrandiaGrassDew.validate().warnings());
        ItemStack winebag = new ItemStack(GrandiaItems.WATERSKIN.get());
        DewFlaskItem.prepareStarterWinebag(winebag);
        // Falls back to CustomData.EMPTY when the stack has no custom data, so a missing component
        // gives an empty tag rather than a null.
        net.minecraft.nbt.CompoundTag tag = winebag.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.getBoolean("grandia_starter_item")) {
            warnings.add("Starter winebag missing grandia_starter_item.");
        }
        if (!tag.getBoolean("grandia_utility_item")) {
            warnings.add("Starter winebag missing grandia_utility_item.");
        }
        if (DewFlaskItem.dew(winebag) != 0 || DewFlaskItem.capacity(winebag) != 32) {
            warnings.add("Starter winebag must be 0/32 dew.");
        }
        if (DewFlaskItem.capacity(winebag) != 32) {
            warnings.add("Winebag capacity must be exactly 32.");
        }
        // Runs after the capacity checks on purpose, because filling the bag would hide a wrong
        // starting dew amount.
        DewFlaskItem.setDew(winebag, 32);
        if (!GrandiaGrassDew.isFullWinebag(winebag)) {
            warnings.add("Full winebag detection failed.");
        }
        ItemStack ankh = new ItemStack(GrandiaItems.ANKH.get());
        if (ankh.isEmpty()) {
            warnings.add("Normal ankh item is missing.");
        }
        if (!GrandiaItems.BLESSED_ANKH.get().isFoil(new ItemStack(GrandiaItems.BLESSED_ANKH.get()))) {
            warnings.add("Blessed ankh must have enchantment glint.");
        }
        // Checks the project sources for marker strings of the winebag features.
        java.nio.file.Path root = locateProjectRoot();
        // Despite its name, validateJsonContains does a plain substring search, so it works on
        // Java sources too; when the project root cannot be found these files are missing and each
        // check reports "Missing JSON file".
        validateJsonContains(root.resolve("src/main/java/ru/rensafen/dungeons/client/GrandiaWinebagItemDecorator.java"),
                "Winebag overlay rendered", warnings, "Winebag item overlay decorator is missing");
        validateJsonContains(root.resolve("src/main/java/ru/rensafen/dungeons/item/DewFlaskItem.java"),
                "tooltip.grandia_dungeons.winebag_dew", warnings, "Winebag tooltip must show dew amount");
        validateJsonContains(root.resolve("src/main/java/ru/rensafen/dungeons/item/DewFlaskItem.java"),
                "Blessed ankh create attempt", warnings, "Winebag use must attempt blessed ankh creation with offhand ankh");
        validateJsonContains(root.resolve("src/main/java/ru/rensafen/dungeons/system/GrandiaGrassDew.java"),
                "Winebag healed player", warnings, "Winebag right click healing path is missing");
        source.sendSuccess(() -> Component.literal("Grandia dew validation: warnings=" + warnings.size() + ", winebag_capacity=32"), false);
        warnings.forEach(warning -> source.sendFailure(Component.literal(warning)));
        return warnings.isEmpty() ? 1 : 0;
    }

    /**
     * Checks trap resources under the project's assets: the rune plate texture must exist and
     * contain visible pixels, the rune model must use it, and the normal trap model must use
     * neither it nor the dungeon_stone texture. Every trap type needs a blockstate variant and its
     * own model that maps a trap_slab texture. Forbidden-text checks pass silently when the model
     * file is absent.
     */
    private static int validateTraps(CommandSourceStack source) {
        List<String> warnings = new ArrayList<>();
        java.nio.file.Path root = locateProjectRoot();
        java.nio.file.Path assets = root.resolve("src/main/resources/assets/grandia_dungeons");
        java.nio.file.Path runePlateTexture = assets.resolve("textures/item/generated/traps/trap_slab_01.png");
        java.nio.file.Path trapModel = assets.resolve("models/block/dungeon_trap.json");
        java.nio.file.Path runePlateModel = assets.resolve("models/block/trap_rune.json");
        java.nio.file.Path trapItemModel = assets.resolve("models/item/dungeon_trap.json");
        java.nio.file.Path trapBlockstate = assets.resolve("blockstates/dungeon_trap.json");
        validateRequiredTexture(runePlateTexture, warnings, "rune plate texture");
        validateJsonContains(runePlateModel, "item/generated/traps/trap_slab_01", warnings, "rune plate model must use trap_slab_01");
        validateJsonNotContains(trapModel, "item/generated/traps/trap_slab_01", warnings, "normal trap base model must not use rune plate texture");
        validateJsonNotContains(trapModel, "block/dungeon_stone", warnings, "trap block model still uses placeholder dungeon stone");
        // Eleven types are listed; each adds up to two warnings, one for a missing blockstate
        // variant "trap_type=<type>" and one for a models/block/trap_<type>.json without a
        // trap_slab texture reference.
        for (String type : List.of("fire", "poison", "frost", "explosion", "dart", "teleport", "alarm", "weakness", "curse", "paralysis", "rune")) {
            validateJsonContains(trapBlockstate, "trap_type=" + type, warnings, "trap blockstate missing variant: " + type);
            validateJsonContains(assets.resolve("models/block/trap_" + type + ".json"), "item/generated/traps/trap_slab_", warnings, "trap model missing texture mapping: " + type);
        }
        validateJsonContains(trapItemModel, "grandia_dungeons:block/dungeon_trap", warnings, "trap item model must reference trap block model");
        // The three logged counts are literal 11s matching the type list above, not values
        // measured by the checks, so they must be edited along with that list.
        GrandiaDungeons.LOGGER.info("[Grandia] Trap validation: types={}, models={}, textures={}", 11, 11, 11);
        source.sendSuccess(() -> Component.literal("Grandia trap validation: warnings=" + warnings.size()), false);
        warnings.forEach(warning -> source.sendFailure(Component.literal(warning)));
        return warnings.isEmpty() ? 1 : 0;
    }

    /**
     * Needs a player source, because self throws otherwise; only the first 10 warnings are
     * printed, while the summary shows the full count.
     */
    private static int validateIdentification(CommandSourceStack source) throws CommandSyntaxException {
        GrandiaEquipment.LootValidationResult result = GrandiaEquipment.validateIdentification(self(source));
        source.sendSuccess(() -> Component.literal("Grandia identification validation: checked=" + result.equipmentCount() + ", invalid=" + result.removedCount() + ", warnings=" + result.warnings().size()), false);
        for (int index = 0; index < Math.min(10, result.warnings().size()); index++) {
            source.sendFailure(Component.literal(result.warnings().get(index)));
        }
        return result.warnings().isEmpty() ? 1 : 0;
    }

    /**
     * Works only when the caller stands in a ServerLevel. A stored floor below 1 is raised to 1
     * before validation. Every warning is printed, and the result follows result.ok() rather than
     * whether the warning list is empty.
     */
    private static int validateKeys(CommandSourceStack source, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Grandia key validation requires a server level."));
            return 0;
        }
        int floor = Math.max(1, GrandiaPlayerData.getFloor(player.getUUID()));
        GrandiaDungeonGenerator.KeyValidationResult result = GrandiaDungeonGenerator.validateKeys(level, floor);
        source.sendSuccess(() -> Component.literal("Grandia key validation floor " + floor + ": locks normal/gold/platinum="
                + result.normalRequired() + "/" + result.goldRequired() + "/" + result.platinumRequired()
                + ", placed=" + result.normalPlaced() + "/" + result.goldPlaced() + "/" + result.platinumPlaced()
                + ", warnings=" + result.warnings().size()), false);
        for (String warning : result.warnings()) {
            source.sendFailure(Component.literal(warning));
        }
        return result.ok() ? 1 : 0;
    }

    /**
     * Like validateIdentification, it runs against the calling player and caps the printed
     * warnings at 10.
     */
    private static int validateItemMappings(CommandSourceStack source) throws CommandSyntaxException {
        GrandiaEquipment.LootValidationResult result = GrandiaEquipment.validateItemMappings(self(source));
        source.sendSuccess(() -> Component.literal("Grandia item mappings validation: mappings=" + result.equipmentCount()
                + ", invalid=" + result.removedCount() + ", warnings=" + result.warnings().size()), false);
        for (int index = 0; index < Math.min(10, result.warnings().size()); index++) {
            source.sendFailure(Component.literal(result.warnings().get(index)));
        }
        return result.warnings().isEmpty() ? 1 : 0;
    }

    /**
     * For each of twelve generated texture folders, a missing folder warns and is skipped, and a
     * folder without PNG files warns. Every PNG is checked for visible pixels, and grimoires must
     * also fit in 512x512. Only direct children are listed, so PNGs in subfolders are neither
     * counted nor checked. GUI sheets and buttons are then checked against size limits, followed
     * by the ankh textures, the appearance mapping and the item model textures.
     */
    private static int validateTextureSheets(CommandSourceStack source) {
        List<String> warnings = new ArrayList<>();
        java.nio.file.Path projectRoot = locateProjectRoot();
        java.nio.file.Path textures = projectRoot.resolve("src/main/resources/assets/grandia_dungeons/textures");
        java.nio.file.Path generated = textures.resolve("item/generated");
        int pngCount = 0;
        for (String folder : List.of("artifacts", "foods", "potions", "rings", "runes", "seeds", "grimoires", "scrolls", "traps", "wands", "ankh", "winebag")) {
            java.nio.file.Path dir = generated.resolve(folder);
            if (!java.nio.file.Files.isDirectory(dir)) {
                warnings.add("Missing generated texture folder: " + dir);
                continue;
            }
            // The listing stream holds an open directory handle, so it is closed by
            // try-with-resources; a read error on one folder becomes a warning and the loop moves
            // on to the next folder.
            try (Stream<java.nio.file.Path> stream = java.nio.file.Files.list(dir)) {
                List<java.nio.file.Path> pngs = stream.filter(path -> path.getFileName().toString().endsWith(".png")).toList();
                if (pngs.isEmpty()) {
                    warnings.add("Generated texture folder is empty: " + dir);
                }
                pngCount += pngs.size();
                for (java.nio.file.Path png : pngs) {
                    validatePngHasPixels(png, warnings);
                    if ("grimoires".equals(folder)) {
                        validatePngMaxSize(png, 512, 512, warnings, "grimoire canvas is too large");
                    }
                }
            } catch (IOException exception) {
                warnings.add("Cannot read generated texture folder " + dir + ": " + exception.getMessage());
            }
        }
        validateGuiTexture(textures.resolve("gui/trader.png"), warnings, 1500, 1000);
        validateGuiTexture(textures.resolve("gui/alchemy_table.png"), warnings, 1500, 1000);
        validateGuiTexture(textures.resolve("gui/buttons/trader_buy_normal.png"), warnings, 700, 180);
        validateGuiTexture(textures.resolve("gui/buttons/trader_buy_hover.png"), warnings, 700, 180);
        validateGuiTexture(textures.resolve("gui/buttons/alchemy_create_normal.png"), warnings, 700, 200);
        validateGuiTexture(textures.resolve("gui/buttons/alchemy_create_hover.png"), warnings, 700, 200);
        validateRequiredTexture(generated.resolve("ankh/ankh.png"), warnings, "ankh texture");
        // A missing ankh.png has already been reported by the line above, so with both files
        // absent this adds a second warning.
        if (!java.nio.file.Files.exists(generated.resolve("ankh/blessed_ankh.png")) && !java.nio.file.Files.exists(generated.resolve("ankh/ankh.png"))) {
            warnings.add("blessed_ankh needs its own texture or ankh fallback texture.");
        }
        if (!GrandiaItems.BLESSED_ANKH.get().isFoil(new ItemStack(GrandiaItems.BLESSED_ANKH.get()))) {
            warnings.add("blessed_ankh must keep enchantment glint.");
        }
        // The live config copy is preferred; when it is absent, the copy under the project's
        // run/config folder is used, and validateAppearanceMapping reports the chosen path as
        // missing if neither exists.
        java.nio.file.Path mapping = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons").resolve("item_appearance_mapping.json");
        if (!java.nio.file.Files.exists(mapping)) {
            mapping = projectRoot.resolve("run/config/grandia_dungeons/item_appearance_mapping.json");
        }
        validateAppearanceMapping(mapping, generated, warnings);
        validateModelTextures(projectRoot.resolve("src/main/resources/assets/grandia_dungeons/models/item"), textures, warnings);
        // pngCount and mapping are both reassigned above, so they are copied into final locals for
        // the feedback lambda.
        int generatedPngCount = pngCount;
        java.nio.file.Path mappingPath = mapping;
        source.sendSuccess(() -> Component.literal("Grandia texture sheet validation: pngs=" + generatedPngCount + ", warnings=" + warnings.size() + ", mapping=" + mappingPath), false);
        for (int index = 0; index < Math.min(12, warnings.size()); index++) {
            source.sendFailure(Component.literal(warnings.get(index)));
        }
        return warnings.isEmpty() ? 1 : 0;
    }

    /**
     * FOOD_TYPES must equal the expected list exactly, order included, since List.equals compares
     * element by element. Each food type must resolve to an item, and each food model must contain
     * its food_NN texture path. Every .json under src/main/resources/data is then scanned
     * recursively for two forbidden item ids before the potion checks run.
     */
    private static void validateLootResources(List<String> warnings) {
        List<String> expectedFood = List.of("dungeon_ration", "canned_food", "bread", "dried_meat", "pie", "cheese");
        if (!GrandiaItems.FOOD_TYPES.equals(expectedFood)) {
            warnings.add("Active food order must be: " + expectedFood);
        }
        for (String type : expectedFood) {
            if (GrandiaItems.itemByType(type) == null) {
                warnings.add("Missing active Grandia food: " + type);
            }
        }
        java.nio.file.Path root = locateProjectRoot();
        java.nio.file.Path itemModels = root.resolve("src/main/resources/assets/grandia_dungeons/models/item");
        Map<String, String> foodModels = Map.of(
                "dungeon_ration.json", "generated/foods/food_01",
                "canned_food.json", "generated/foods/food_02",
                "bread.json", "generated/foods/food_03",
                "dried_meat.json", "generated/foods/food_04",
                "pie.json", "generated/foods/food_05",
                "cheese.json", "generated/foods/food_06");
        // Map.of has no fixed iteration order, so mismatch warnings may appear in a different
        // order on each run.
        foodModels.forEach((model, texture) -> validateJsonContains(itemModels.resolve(model), texture, warnings, "Food model texture mismatch: " + model));
        java.nio.file.Path resources = root.resolve("src/main/resources/data");
        // A missing data folder yields an empty stream instead of an exception. Because the loop
        // sits inside one try, a read error on any file ends the scan and leaves one warning, and
        // later files go unchecked.
        try (Stream<java.nio.file.Path> stream = java.nio.file.Files.exists(resources) ? java.nio.file.Files.walk(resources) : Stream.empty()) {
            for (java.nio.file.Path file : stream.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
                String text = java.nio.file.Files.readString(file, StandardCharsets.UTF_8);
                if (text.contains("minecraft:bread")) {
                    warnings.add("Vanilla minecraft:bread referenced in loot/resources: " + resources.relativize(file));
                }
                if (text.contains("grandia_dungeons:cursed_shard")) {
                    warnings.add("Cursed shard referenced in normal resources: " + resources.relativize(file));
                }
            }
        } catch (IOException exception) {
            warnings.add("Cannot scan resources for loot validation: " + exception.getMessage());
        }
        validatePotionAppearanceResources(root, warnings);
    }

    /**
     * First requires potion_01.png through potion_12.png; String.format with %02d turns i=3 into
     * potion_03. Then every item model whose file name contains "potion", except potion_bag.json,
     * must reference a generated/potions/potion_NN texture. Only the first match in each model is
     * checked.
     */
    private static void validatePotionAppearanceResources(java.nio.file.Path root, List<String> warnings) {
        java.nio.file.Path potionDir = root.resolve("src/main/resources/assets/grandia_dungeons/textures/item/generated/potions");
        for (int i = 1; i <= 12; i++) {
            java.nio.file.Path texture = potionDir.resolve("potion_" + String.format(Locale.ROOT, "%02d", i) + ".png");
            if (!java.nio.file.Files.exists(texture)) {
                warnings.add("Missing potion appearance texture: " + texture);
            }
        }
        java.nio.file.Path itemModels = root.resolve("src/main/resources/assets/grandia_dungeons/models/item");
        // A missing model folder makes Files.list throw, which the catch below turns into one
        // warning.
        try (Stream<java.nio.file.Path> stream = java.nio.file.Files.list(itemModels)) {
            for (java.nio.file.Path model : stream.filter(path -> path.getFileName().toString().contains("potion")
                            && !path.getFileName().toString().equals("potion_bag.json")
                            && path.getFileName().toString().endsWith(".json"))
                    .toList()) {
                String text = java.nio.file.Files.readString(model, StandardCharsets.UTF_8);
                java.util.regex.Matcher matcher = Pattern.compile("generated/potions/(potion_\\d{2})").matcher(text);
                if (!matcher.find()) {
                    warnings.add("Potion model must use generated potion_01..potion_12 texture: " + model.getFileName());
                    continue;
                }
                String appearance = matcher.group(1);
                // The regex allows any two digits, so the range test catches values it admits such
                // as potion_00 or potion_13; for example, "potion_13" parses to 13 and is reported
                // as out of range.
                int number = Integer.parseInt(appearance.substring("potion_".length()));
                if (number < 1 || number > 12) {
                    warnings.add("Potion model uses out-of-range appearance: " + model.getFileName() + " -> " + appearance);
                }
            }
        } catch (IOException exception) {
            warnings.add("Cannot validate potion models: " + exception.getMessage());
        }
    }

    /**
     * Works on raw text, not parsed JSON: the check passes if expected appears anywhere in the
     * file, comments included. A missing file and a read failure each produce their own warning,
     * and a found string adds nothing.
     */
    private static void validateJsonContains(java.nio.file.Path file, String expected, List<String> warnings, String label) {
        try {
            if (!java.nio.file.Files.exists(file)) {
                warnings.add("Missing JSON file: " + file);
                return;
            }
            if (!java.nio.file.Files.readString(file, StandardCharsets.UTF_8).contains(expected)) {
                warnings.add(label + ": " + file);
            }
        } catch (IOException exception) {
            warnings.add("Cannot read JSON file " + file + ": " + exception.getMessage());
        }
    }

    /**
     * Unlike validateJsonContains, a missing file passes silently here, so a forbidden-text rule
     * can only fail for files that exist.
     */
    private static void validateJsonNotContains(java.nio.file.Path file, String forbidden, List<String> warnings, String label) {
        try {
            if (!java.nio.file.Files.exists(file)) {
                return;
            }
            if (java.nio.file.Files.readString(file, StandardCharsets.UTF_8).contains(forbidden)) {
                warnings.add(label + ": " + file);
            }
        } catch (IOException exception) {
            warnings.add("Cannot read JSON file " + file + ": " + exception.getMessage());
        }
    }

    /**
     * The result's ok() flag, not the warning count, decides the return value; every warning is
     * printed.
     */
    private static int validateGrassDew(CommandSourceStack source) {
        GrandiaGrassDew.ValidationResult result = GrandiaGrassDew.validate();
        source.sendSuccess(() -> Component.literal("Grandia grass/dew validation: " + (result.ok() ? "OK" : "WARN") + ", warnings=" + result.warnings().size()), false);
        result.warnings().forEach(warning -> source.sendFailure(Component.literal(warning)));
        return result.ok() ? 1 : 0;
    }

    /**
     * Same reporting pattern as validateGrassDew, applied to GrandiaAlchemy's own validation
     * result.
     */
    private static int validateAlchemy(CommandSourceStack source) {
        GrandiaAlchemy.ValidationResult result = GrandiaAlchemy.validate();
        source.sendSuccess(() -> Component.literal("Grandia alchemy validation: " + (result.ok() ? "OK" : "WARN") + ", warnings=" + result.warnings().size()), false);
        result.warnings().forEach(warning -> source.sendFailure(Component.literal(warning)));
        return result.ok() ? 1 : 0;
    }

    /**
     * The subclass-versus-class rule is applied only once the floor-10 boss is recorded as killed
     * and a subclass other than NONE is set. The unlocked talent tier must fall within 1..4; for
     * example, a tier of 0 or 5 adds a warning. Values are re-read from GrandiaPlayerData on each
     * use rather than cached.
     */
    private static int validateProgression(CommandSourceStack source, ServerPlayer player) {
        List<String> warnings = new ArrayList<>();
        if (GrandiaPlayerData.isBossKilled(player.getUUID(), 10) && GrandiaPlayerData.getSubclass(player.getUUID()) != GrandiaSubclass.NONE && !GrandiaPlayerData.getSubclass(player.getUUID()).isFor(GrandiaPlayerData.getGrandiaClass(player.getUUID()))) {
            warnings.add("Selected subclass does not match current class.");
        }
        if (GrandiaPlayerData.unlockedTalentTier(player.getUUID()) < 1 || GrandiaPlayerData.unlockedTalentTier(player.getUUID()) > 4) {
            warnings.add("Invalid unlocked talent tier.");
        }
        source.sendSuccess(() -> Component.literal("Grandia progression validation: tier=" + GrandiaPlayerData.unlockedTalentTier(player.getUUID())
                + ", subclass=" + GrandiaPlayerData.getSubclass(player.getUUID()).id() + ", warnings=" + warnings.size()), false);
        warnings.forEach(warning -> source.sendFailure(Component.literal(warning)));
        return warnings.isEmpty() ? 1 : 0;
    }

    /**
     * Tries the game folder, then its parent, then the process working folder, and returns the
     * first one holding src/main/resources/assets/grandia_dungeons. Example: a game folder of
     * <project>/run fails the test, and its parent <project> succeeds. If none match, the game
     * folder is returned, and the resource checks then report their files as missing.
     */
    private static java.nio.file.Path locateProjectRoot() {
        java.nio.file.Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        for (java.nio.file.Path candidate : List.of(gameDir, gameDir.getParent(), java.nio.file.Path.of("").toAbsolutePath().normalize())) {
            if (candidate != null && java.nio.file.Files.exists(candidate.resolve("src/main/resources/assets/grandia_dungeons"))) {
                return candidate;
            }
        }
        return gameDir;
    }

    /**
     * Builds an alias table from every top-level object whose key ends in "_appearances", keeping
     * only primitive values (a later duplicate key overwrites an earlier one). It then walks the
     * entire document, those sections included, through validateMappingElement. Malformed JSON, or
     * a root that is not an object, ends up in the catch as one warning.
     */
    private static void validateAppearanceMapping(java.nio.file.Path mapping, java.nio.file.Path generated, List<String> warnings) {
        if (!java.nio.file.Files.exists(mapping)) {
            warnings.add("Missing item appearance mapping: " + mapping);
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(java.nio.file.Files.readString(mapping, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> appearances = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (entry.getKey().endsWith("_appearances") && entry.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> appearance : entry.getValue().getAsJsonObject().entrySet()) {
                        if (appearance.getValue().isJsonPrimitive()) {
                            appearances.put(appearance.getKey(), appearance.getValue().getAsString());
                        }
                    }
                }
            }
            validateMappingElement(root, appearances, generated, warnings, "mapping");
        } catch (Exception exception) {
            warnings.add("Cannot parse item appearance mapping " + mapping + ": " + exception.getMessage());
        }
    }

    /**
     * Recurses into objects, extending the dotted path, for example
     * mapping.potion_appearances.potion_01; arrays, numbers, booleans and nulls are skipped. A
     * string is resolved in this order: a full grandia_dungeons:item/generated/ id is stripped to
     * a relative path; a known alias is followed only if its target has that prefix; any other
     * value containing "/" is taken as relative to the generated folder. Anything else is ignored.
     */
    private static void validateMappingElement(JsonElement element, Map<String, String> appearances, java.nio.file.Path generated, List<String> warnings, String path) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                validateMappingElement(entry.getValue(), appearances, generated, warnings, path + "." + entry.getKey());
            }
            return;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return;
        }
        String value = element.getAsString();
        java.nio.file.Path texture = null;
        // Example: "grandia_dungeons:item/generated/foods/food_01" resolves to
        // <generated>/foods/food_01.png, while "potions/potion_03" takes the last branch and
        // resolves to <generated>/potions/potion_03.png.
        if (value.startsWith("grandia_dungeons:item/generated/")) {
            texture = generated.resolve(value.substring("grandia_dungeons:item/generated/".length()) + ".png");
        }
        else if (appearances.containsKey(value)) {
            String textureId = appearances.get(value);
            if (textureId.startsWith("grandia_dungeons:item/generated/")) {
                texture = generated.resolve(textureId.substring("grandia_dungeons:item/generated/".length()) + ".png");
            }
        }
        else if (value.contains("/")) {
            texture = generated.resolve(value + ".png");
        }
        if (texture != null) {
            validateRequiredTexture(texture, warnings, path + " -> " + value);
        }
    }

    /**
     * Scans only the top level of the item model folder; each layer0 match in every model must
     * point at an existing PNG under textures/item. Only existence is checked here, not pixel
     * content.
     */
    private static void validateModelTextures(java.nio.file.Path modelDir, java.nio.file.Path textures, List<String> warnings) {
        if (!java.nio.file.Files.isDirectory(modelDir)) {
            warnings.add("Missing item model folder: " + modelDir);
            return;
        }
        try (Stream<java.nio.file.Path> stream = java.nio.file.Files.list(modelDir)) {
            for (java.nio.file.Path model : stream.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
                String json = java.nio.file.Files.readString(model, StandardCharsets.UTF_8);
                java.util.regex.Matcher matcher = GRANDIA_ITEM_LAYER0.matcher(json);
                while (matcher.find()) {
                    java.nio.file.Path texture = textures.resolve("item").resolve(matcher.group(1) + ".png");
                    if (!java.nio.file.Files.exists(texture)) {
                        warnings.add("Missing model texture: " + model.getFileName() + " -> " + texture);
                    }
                }
            }
        } catch (IOException exception) {
            warnings.add("Cannot validate item model textures: " + exception.getMessage());
        }
    }

    /**
     * A missing file produces one warning and stops there; an existing file goes on to the pixel
     * check, so a file gets at most one of these two kinds of warning.
     */
    private static void validateRequiredTexture(java.nio.file.Path texture, List<String> warnings, String label) {
        if (!java.nio.file.Files.exists(texture)) {
            warnings.add("Missing " + label + ": " + texture);
            return;
        }
        validatePngHasPixels(texture, warnings);
    }

    /**
     * Runs the existence check, the pixel check and the size check, then reads the image once more
     * for an alpha channel and transparent corners. When ImageIO cannot decode the file, the pixel
     * check has already warned, so the later null image is skipped silently.
     */
    private static void validateGuiTexture(java.nio.file.Path texture, List<String> warnings, int maxWidth, int maxHeight) {
        if (!java.nio.file.Files.exists(texture)) {
            warnings.add("Missing GUI texture: " + texture);
            return;
        }
        validatePngHasPixels(texture, warnings);
        validatePngMaxSize(texture, maxWidth, maxHeight, warnings, "GUI texture is too large or untrimmed");
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(texture.toFile());
            if (image == null) {
                return;
            }
            if (!image.getColorModel().hasAlpha()) {
                warnings.add("GUI texture has no alpha channel: " + texture);
            }
            if (!transparentCorners(image)) {
                warnings.add("GUI texture corners are not transparent; background may be untrimmed: " + texture);
            }
        } catch (IOException exception) {
            warnings.add("Cannot inspect GUI texture " + texture + ": " + exception.getMessage());
        }
    }

    /**
     * An image ImageIO cannot decode passes silently here, because validatePngHasPixels reports
     * it. Example: a 1600x900 sheet against 1500x1000 fails on width alone.
     */
    private static void validatePngMaxSize(java.nio.file.Path png, int maxWidth, int maxHeight, List<String> warnings, String label) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(png.toFile());
            if (image != null && (image.getWidth() > maxWidth || image.getHeight() > maxHeight)) {
                warnings.add(label + ": " + png + " (" + image.getWidth() + "x" + image.getHeight() + ")");
            }
        } catch (IOException exception) {
            warnings.add("Cannot inspect PNG size " + png + ": " + exception.getMessage());
        }
    }

    /**
     * All four corner pixels must have alpha at most 8 out of 255, which lets near-transparent
     * edges pass. For a 1x1 image all four reads hit the same pixel.
     */
    private static boolean transparentCorners(java.awt.image.BufferedImage image) {
        return alphaAt(image, 0, 0) <= 8
                && alphaAt(image, image.getWidth() - 1, 0) <= 8
                && alphaAt(image, 0, image.getHeight() - 1) <= 8
                && alphaAt(image, image.getWidth() - 1, image.getHeight() - 1) <= 8;
    }

    /**
     * getRGB returns a packed ARGB int, so the top byte is the alpha; for example, 0x80FFFFFF
     * gives 0x80, which is 128.
     */
    private static int alphaAt(java.awt.image.BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) >>> 24) & 0xFF;
    }

    /**
     * Scans row by row and stops at the first pixel with alpha above 8; the break leaves the row
     * loop and the outer condition ends the scan, so only a fully transparent image is read to the
     * end. Opaque images report alpha 255 from getRGB, so any decodable image without an alpha
     * channel passes.
     */
    private static void validatePngHasPixels(java.nio.file.Path png, List<String> warnings) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(png.toFile());
            if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                warnings.add("Unreadable generated PNG: " + png);
                return;
            }
            boolean hasPixel = false;
            for (int y = 0; y < image.getHeight() && !hasPixel; y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if (((image.getRGB(x, y) >>> 24) & 0xFF) > 8) {
                        hasPixel = true;
                        break;
                    }
                }
            }
            if (!hasPixel) {
                warnings.add("Empty generated PNG: " + png);
            }
        } catch (IOException exception) {
            warnings.add("Cannot read generated PNG " + png + ": " + exception.getMessage());
        }
    }

    /**
     * Gated by the floor-10 boss kill rather than by command mode. It shows the current subclass,
     * then one line per subclass that GrandiaSubclass.forClass allows for the player's class, each
     * starting with the command text needed to pick it.
     */
    private static int listSubclasses(CommandSourceStack source, ServerPlayer player) {
        if (!GrandiaPlayerData.isBossKilled(player.getUUID(), 10)) {
            source.sendFailure(Component.translatable("message.grandia_dungeons.subclass_locked"));
            return 0;
        }
        GrandiaSubclass current = GrandiaPlayerData.getSubclass(player.getUUID());
        source.sendSuccess(() -> Component.translatable(
                "command.grandia.subclass_current",
                Component.translatable("subclass.grandia_dungeons." + current.id() + ".name")), false);
        for (GrandiaSubclass subclass : GrandiaSubclass.forClass(GrandiaPlayerData.getGrandiaClass(player.getUUID()))) {
            source.sendSuccess(() -> Component.literal("/grandia subclass set " + subclass.id() + " - ")
                    .append(Component.translatable("subclass.grandia_dungeons." + subclass.id() + ".name"))
                    .append(Component.literal(" | "))
                    .append(Component.translatable("subclass.grandia_dungeons." + subclass.id() + ".bonus")), false);
        }
        return 1;
    }

    /**
     * An unknown id gives a failure without listing valid ids, unlike parseSkill and parseClass.
     * forceSetSubclass returning false is reported as a refused choice and leaves the command
     * result at 0.
     */
    private static int chooseSubclass(CommandSourceStack source, ServerPlayer player, String subclassId) {
        GrandiaSubclass subclass;
        try {
            subclass = GrandiaSubclass.byId(subclassId);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.grandia.subclass_unknown"));
            return 0;
        }
        if (!GrandiaPlayerData.forceSetSubclass(player.getUUID(), subclass)) {
            source.sendFailure(Component.translatable("message.grandia_dungeons.subclass_cannot_choose"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "message.grandia_dungeons.subclass_chosen",
                Component.translatable("subclass.grandia_dungeons." + subclass.id() + ".name")), true);
        return 1;
    }

    /**
     * Runs with no boss or command-mode check and always reports success.
     */
    private static int clearSubclass(CommandSourceStack source, ServerPlayer player) {
        GrandiaPlayerData.clearSubclass(player.getUUID());
        source.sendSuccess(() -> Component.translatable("command.grandia.subclass_cleared"), true);
        return 1;
    }

    /**
     * Marks the floor-10 boss as killed if needed, so the subclass gates elsewhere pass, then
     * clears the current subclass and marks a choice as pending in GrandiaPlayerData before the
     * selection handler opens the choice for the player. Player data is thus already reset when
     * the choice appears.
     */
    private static int openSubclassChoice(CommandSourceStack source, ServerPlayer player) {
        if (!GrandiaPlayerData.isBossKilled(player.getUUID(), 10)) {
            GrandiaPlayerData.setBossKilled(player.getUUID(), 10, true);
        }
        GrandiaPlayerData.clearSubclass(player.getUUID());
        GrandiaPlayerData.openSubclassChoice(player.getUUID());
        GrandiaClassSelectionHandler.openSubclassChoice(player, true);
        source.sendSuccess(() -> Component.translatable("message.grandia_dungeons.subclass.pending"), true);
        return 1;
    }

    /**
     * Picks effects by class and by whether hero armor is worn; durations are in ticks (20 per
     * second) and amplifier 0 is effect level I. Example: a warrior gets Strength for 360 ticks
     * (18 s) at level III with hero armor, or 160 ticks (8 s) at level II without. The method
     * checks neither command mode nor any cooldown itself, and an unmatched class reaches the
     * empty default yet still reports success.
     */
    private static int useAbility(CommandSourceStack source, ServerPlayer player) {
        boolean ultimate = GrandiaEquipment.hasHeroArmor(player);
        switch (GrandiaPlayerData.getGrandiaClass(player.getUUID())) {
            case WARRIOR -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, ultimate ? 360 : 160, ultimate ? 2 : 1));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 160, 0));
            }
            case HUNTER -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 240, ultimate ? 2 : 1));
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 240, ultimate ? 2 : 1));
            }
            case ASSASSIN -> {
                // 20 * 12 = 240 ticks (12 s) of invisibility with hero armor, or 20 * 5 = 100
                // ticks without.
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 20 * (ultimate ? 12 : 5), 0));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 160, 2));
            }
            case MAGE -> player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * (ultimate ? 20 : 10), ultimate ? 2 : 0));
            case PALADIN -> {
                // Heal amounts are health points, where 2 points is one heart, so 10.0F restores
                // five hearts.
                player.heal(ultimate ? 10.0F : 4.0F);
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 300, ultimate ? 2 : 1));
            }
            case NECROMANCER -> {
                player.heal(ultimate ? 8.0F : 3.0F);
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, 0));
            }
            case SUMMONER -> {
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 240, 0));
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, 0));
            }
            default -> {
            }
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Class skill used: class={}, skill={}", GrandiaPlayerData.getGrandiaClass(player.getUUID()).id(), ultimate ? "ultimate" : "active");
        source.sendSuccess(() -> Component.translatable(ultimate ? "message.grandia_dungeons.ultimate_used" : "message.grandia_dungeons.active_skill_used"), true);
        return 1;
    }

    /**
     * A read-only summary for the caller, never broadcast. Each line is built inside its supplier,
     * so values are read when the message is built; the known-potion and known-scroll counts are
     * shown against the full type lists in GrandiaItems.
     */
    private static int showJournal(CommandSourceStack source, ServerPlayer player) {
        source.sendSuccess(() -> Component.literal("Grandia Journal"), false);
        source.sendSuccess(() -> Component.translatable("journal.grandia_dungeons.floor", GrandiaPlayerData.getFloor(player.getUUID())), false);
        source.sendSuccess(() -> Component.translatable("journal.grandia_dungeons.class", Component.translatable("class.grandia_dungeons." + GrandiaPlayerData.getGrandiaClass(player.getUUID()).id()), Component.translatable("subclass.grandia_dungeons." + GrandiaPlayerData.getSubclass(player.getUUID()).id() + ".name")), false);
        source.sendSuccess(() -> Component.translatable("journal.grandia_dungeons.kills", GrandiaRunTracker.getKills(player.getUUID())), false);
        source.sendSuccess(() -> Component.translatable("journal.grandia_dungeons.deaths", GrandiaRunTracker.getDeaths(player.getUUID())), false);
        source.sendSuccess(() -> Component.literal("Known potions: " + GrandiaPlayerData.knownTypes(player.getUUID(), "potion").size() + "/" + GrandiaItems.POTION_TYPES.size()), false);
        source.sendSuccess(() -> Component.literal("Known scrolls: " + GrandiaPlayerData.knownTypes(player.getUUID(), "scroll").size() + "/" + GrandiaItems.SCROLL_TYPES.size()), false);
        return 1;
    }

    /**
     * Shared reporter for the editors: it names the target player, the localized value name and
     * the value passed in, which callers read back from storage, and it always broadcasts to
     * operators.
     */
    private static void sendValue(CommandSourceStack source, ServerPlayer player, String nameKey, int value) {
        source.sendSuccess(() -> Component.translatable("command.grandia.value_set", player.getName(), Component.translatable(nameKey), value), true);
    }
}
