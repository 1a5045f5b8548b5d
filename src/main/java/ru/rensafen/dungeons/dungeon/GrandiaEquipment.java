/*
 * Holds the server-side rules for dungeon equipment and loot as static methods and event handlers.
 * Strength requirements, upgrade levels, identification, curses, wand charges and appearances are
 * stored as custom-data keys on item stacks, read and written through customTag and the put
 * helpers. Five JSON configs are read lazily into static fields, normalized and written back, and
 * reload clears them. maybeDropRunLoot rolls budgeted consumables first, then picks equipment from
 * the loot or strength table, stamps it with prepareGrandiaLoot and applies
 * applyIdentificationRoll. The tick, damage, tooltip, toss and close handlers read the same tags;
 * the hotbar-lock snapshot is rebuilt every tick, and the toss and close handlers compare against
 * it.
 */
package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.data.GrandiaSubclassEffects;
import ru.rensafen.dungeons.inventory.PlayerEquipmentContainer;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaSounds;
import ru.rensafen.dungeons.system.GrandiaArtifactEffects;
import ru.rensafen.dungeons.system.GrandiaChallenges;
import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;
import ru.rensafen.dungeons.system.GrandiaWandEffects;

/**
 * Server-side rules for dungeon equipment: identification and mapping checks, scroll upgrades,
 * smith merges, accessory slots, curses, consumable discovery and wand charges.
 *
 * Builds and filters equipment and consumable loot tables from JSON files under the
 * grandia_dungeons config folder.
 */
@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {

    /**
     * Summary returned by dumpItems. itemCount is the number of weapon and armor entries the scan
     * found and wrote to the dump. addedConfigEntries is the number of new ids the strength config
     * gained from them, and path is the dump file. When any write fails, both counts come back as
     * 0 while path still names the dump file, so a zero count alone does not distinguish an empty
     * scan from an IO failure.
     */
    public record DumpResult(int itemCount, int addedConfigEntries, Path path) {
    }

    /**
     * Also returned by validateConsumablePools, where equipmentCount is 0, consumableCount is the
     * number of valid pool types and removedCount holds the warning count.
     * validateIdentification and validateItemMappings put the number of problems found in
     * removedCount and always put 0 in consumableCount.
     */
    public record LootValidationResult(int equipmentCount, int consumableCount, int removedCount, List<String> warnings) {
    }

    // JSON shapes of the config and dump files; field names match the JSON keys.
    private static final class DumpRoot {
        /**
         * Gson keeps this default when the key is absent but stores null for an explicit null, so
         * readDumpEquipment checks both the root and this list before iterating.
         */
        List<EquipmentInfo> items = new ArrayList<>();
    }

    /**
     * One scanned item as stored in item_dump.json. inspectItem fills it from the item class,
     * attribute modifiers, rarity and name hints. Only entries with is_weapon or is_armor set are
     * kept. entryFromInfo later turns tier_guess plus base_damage or base_armor into a strength
     * requirement.
     */
    private static final class EquipmentInfo {
        String id = "";
        String modid = "";
        /**
         * Built by GrandiaDisplayNames and searched together with the id for dagger, longsword,
         * staff and bow hints, so the display name alone can change how an item is classified.
         */
        String display_name = "";
        boolean is_weapon;
        boolean is_armor;
        /**
         * One of helmet, chestplate, leggings, boots, mainhand, offhand or body. It is blank when
         * neither the armor class nor the id path names a slot.
         */
        String equipment_slot = "";
        double base_damage;
        double base_armor;
        double base_attack_speed;
        /**
         * Written for reference only; the tier estimate is computed from the Rarity value at scan
         * time and stored in tier_guess.
         */
        String rarity = "common";
        /**
         * entryFromInfo clamps this to 1..6, and a value of 0 or less from a hand-edited dump
         * counts as 1.
         */
        int tier_guess = 1;
        /**
         * An equipment category accepted by isEquipmentCategory, or forbidden. readDumpEquipment
         * recomputes it with lootCategory whenever the dump leaves it blank.
         */
        String loot_category = "forbidden";
    }

    /**
     * Contents of equipment_strength.json, keyed by full item id. When auto_generate_missing is
     * on, readStrengthConfig adds an entry for every dumped or scanned item the file lacks.
     * show_tooltips gates everything that onTooltip adds after the bag line.
     */
    private static final class StrengthConfig {
        boolean auto_generate_missing = true;
        boolean show_tooltips = true;
        Map<String, StrengthEntry> items = new LinkedHashMap<>();
    }

    /**
     * Contents of equipment_loot.json. enabled stops only the equipment roll in maybeDropRunLoot;
     * the budgeted consumables and resources roll before this flag is read. sources holds each
     * source's chance and tier bonus, keyed by normalized source name. items is the weighted table
     * that createEquipmentLoot uses instead of the strength config whenever it has rows.
     */
    private static final class EquipmentLootConfig {
        boolean enabled = true;
        Map<String, SourceLoot> sources = new LinkedHashMap<>();
        Map<String, LootEntryConfig> items = new LinkedHashMap<>();
    }

    /**
     * A loot-table row that addMissingLootEntries keeps in step with its StrengthEntry. Every
     * field is overwritten on each sync except weight, which keeps its configured value.
     */
    private static final class LootEntryConfig {
        String item = "";
        /**
         * Equipment type such as weapon, dagger, bow or armor. createEquipmentLootFromLootConfig
         * uses it to split weapons from armor and stamps it on the dropped stack.
         */
        String type = "";
        String loot_category = "forbidden";
        /**
         * Rows with 0 or less are pruned by removeForbiddenLootEntries and validateLoot. The value
         * becomes the base given to prepareGrandiaLoot, which raises it to at least 10.
         */
        int required_strength = 10;
        int base_required_strength = 10;
        int tier = 1;
        /**
         * A row is offered from min_floor up to ten floors past max_floor. A value of 0 or less
         * turns that bound off.
         */
        int min_floor = 1;
        int max_floor = 5;
        /**
         * Added to 40 before the tier-distance penalty in createEquipmentLootFromLootConfig, so a
         * row with weight 0 still has a chance when it is close to the target tier.
         */
        int weight = 50;
        boolean loot_enabled = true;
    }

    /**
     * Contents of loot_whitelist.json. When enabled, isAllowedByWhitelist accepts only ids whose
     * namespace is listed and whose path avoids the blocked keywords. allowed_weapon_keywords lets
     * inspectItem count a matching item from an allowed namespace as a weapon.
     * allowed_grandia_items lets listed grandia_dungeons ids pass isAllowedGrandiaConsumable
     * whatever their category.
     */
    private static final class LootWhitelistConfig {
        boolean enabled = true;
        List<String> allowed_namespaces = new ArrayList<>();
        List<String> blocked_item_keywords = new ArrayList<>();
        List<String> allowed_weapon_keywords = new ArrayList<>();
        List<String> allowed_grandia_items = new ArrayList<>();
    }

    /**
     * Contents of consumable_loot.json. scrolls and potions each hold a per-block guarantee and a
     * weighted random pool that chooseRandomConsumableType draws from. items lists individual
     * grandia_dungeons ids with a category; validateLoot checks these rows and
     * readConsumableLootConfig prunes them.
     */
    private static final class ConsumableLootConfig {
        boolean enabled = true;
        ConsumableGroupConfig scrolls = new ConsumableGroupConfig();
        ConsumableGroupConfig potions = new ConsumableGroupConfig();
        Map<String, ConsumableLootEntry> items = new LinkedHashMap<>();
    }

    /**
     * One weighted slot of a random pool. type is a Grandia type name resolved through
     * GrandiaItems.itemByType. sanitizeRandomPool drops entries whose weight is 0 or less and caps
     * the others at 100.
     */
    private static final class RandomPoolEntry {
        String type = "";
        int weight = 1;
    }

    private static final class ConsumableLootEntry {
        String item = "";
        /**
         * Expected to be one of the grandia_ categories listed in isAllowedGrandiaConsumable.
         * grandia_food also requires the id path to be a known food type.
         */
        String loot_category = "";
        int weight = 1;
        boolean loot_enabled = true;
    }

    /**
     * Default rules. Chances are probabilities in 0..1, compared against Random.nextDouble().
     * Chances are fractions from 0 to 1.
     */
    private static final class IdentificationRulesConfig {
        /**
         * When false, equipment from that kind of source never rolls unidentified. The curse and
         * bonus-upgrade rolls still happen.
         */
        boolean equipment_from_chests_can_be_unidentified = true;
        boolean equipment_from_mobs_can_be_unidentified = false;
        /**
         * Selected by unidentifiedChance. Any source that is not a gold, platinum or boss chest
         * uses the normal chest value, and that includes mob drops when they are allowed to be
         * hidden.
         */
        double normal_chest_unidentified_chance = 0.45D;
        double gold_chest_unidentified_chance = 0.35D;
        double platinum_chest_unidentified_chance = 0.25D;
        double boss_chest_unidentified_chance = 0.15D;
        /**
         * Selected by curseChance with the same fallback to the normal value. When the cursed-loot
         * challenge is active a chance c becomes min(0.85, c * 2.5 + 0.1), so 0.08 turns into
         * 0.30.
         */
        double curse_chance_normal = 0.08D;
        double curse_chance_gold = 0.10D;
        double curse_chance_platinum = 0.12D;
        double curse_chance_boss = 0.10D;
        /**
         * A hit adds one level on top of the level createEquipmentLoot rolled. It is drawn before
         * the hidden and cursed rolls.
         */
        double bonus_upgrade_chance_normal = 0.10D;
        double bonus_upgrade_chance_gold = 0.18D;
        double bonus_upgrade_chance_platinum = 0.28D;
        double bonus_upgrade_chance_boss = 0.35D;
    }

    /**
     * Upper bound that drinkStrengthPotion passes to GrandiaPlayerData.addRunStrength; the capped
     * message shows the same value.
     */
    public static final int MAX_STRENGTH = 30;

    /**
     * Every read of an upgrade tag clamps to 0..50. setUpgradeLevel clamps its writes to 1..50 and
     * prepareGrandiaLoot clamps to 0..50.
     */
    public static final int MAX_UPGRADE_LEVEL = 50;

    /**
     * Pretty printing keeps the written files hand-editable. With HTML escaping disabled,
     * characters such as '<' and '=' are written literally instead of as unicode escapes.
     * With HTML escaping off, characters such as < and & are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Every config and dump path below resolves inside this folder. Each reader and writer creates
     * the folder before touching a file.
     */
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("grandia_dungeons");

    /**
     * Written by dumpItems and preferred by readDumpEquipment as the equipment list. When it is
     * missing or unreadable, callers scan the item registry instead.
     */
    private static final Path ITEM_DUMP_FILE = CONFIG_DIR.resolve("item_dump.json");

    private static final Path STRENGTH_CONFIG_FILE = CONFIG_DIR.resolve("equipment_strength.json");

    private static final Path LOOT_CONFIG_FILE = CONFIG_DIR.resolve("equipment_loot.json");

    private static final Path CONSUMABLE_LOOT_CONFIG_FILE = CONFIG_DIR.resolve("consumable_loot.json");

    private static final Path LOOT_WHITELIST_CONFIG_FILE = CONFIG_DIR.resolve("loot_whitelist.json");

    /**
     * Read lazily and rewritten with every key on each load, so a rule field added to
     * IdentificationRulesConfig appears in the file with its default.
     */
    private static final Path IDENTIFICATION_RULES_FILE = CONFIG_DIR.resolve("identification_rules.json");

    /**
     * Custom-data keys stored on item stacks. Most methods in this class write the same strings as
     * literals rather than through these constants, so renaming a key means updating the constant
     * and every literal.
     */
    public static final String TAG_LOOT_ITEM = "grandia_loot_item";

    public static final String TAG_STARTER_ITEM = "grandia_starter_item";

    /**
     * Written with the same value as the effective key. requiredStrength reads the effective key
     * first and falls back to this one only when the effective key is absent.
     */
    public static final String TAG_REQUIRED_STRENGTH = "grandia_required_strength";

    /**
     * Requirement before upgrade reductions. The effective value is max(10, base - upgrade), so
     * base 14 at upgrade 3 gives 11.
     */
    public static final String TAG_BASE_REQUIRED_STRENGTH = "grandia_base_required_strength";

    public static final String TAG_EFFECTIVE_REQUIRED_STRENGTH = "grandia_effective_required_strength";

    /**
     * Set on starter gear. Every strength penalty, damage multiplier and tooltip warning checks
     * this flag and skips the item.
     */
    public static final String TAG_IGNORE_STRENGTH_REQUIREMENT = "grandia_ignore_strength_requirement";

    /**
     * This key and the actual-level key both hold the true upgrade, and upgradeLevel prefers the
     * actual one. The display key stays 0 while an item is hidden, and displayUpgradeLevel shows
     * it.
     */
    public static final String TAG_UPGRADE_LEVEL = "grandia_upgrade_level";

    public static final String TAG_EQUIPMENT_TYPE = "grandia_equipment_type";

    public static final String TAG_UNIDENTIFIED = "grandia_unidentified";

    public static final String TAG_IDENTIFIED = "grandia_identified";

    public static final String TAG_CURSED = "grandia_cursed";

    public static final String TAG_CURSE_REVEALED = "grandia_curse_revealed";

    public static final String TAG_CURSE_TYPE = "grandia_curse_type";

    public static final String TAG_ACTUAL_UPGRADE_LEVEL = "grandia_actual_upgrade_level";

    public static final String TAG_DISPLAY_UPGRADE_LEVEL = "grandia_display_upgrade_level";

    /**
     * Rises by one for each qualifying hit taken or dealt, each kill and each 100-tick hold. When
     * it reaches the required value, addIdentificationProgress identifies the item.
     */
    public static final String TAG_IDENTIFY_PROGRESS = "grandia_identify_progress";

    public static final String TAG_IDENTIFY_REQUIRED = "grandia_identify_required";

    public static final String TAG_EQUIPMENT_KIND = "grandia_equipment_kind";

    /**
     * Set only on hidden potions and scrolls. Hidden rings, wands, artifacts and equipment carry
     * grandia_unidentified alone, which is how identifyFirstAvailable tells its two passes apart.
     */
    public static final String TAG_UNIDENTIFIED_CONSUMABLE = "grandia_unidentified_consumable";

    public static final String TAG_CONSUMABLE_TYPE = "grandia_consumable_type";

    /**
     * True type behind any disguise. actualTypeOr reads it before the consumable type and before
     * the registry path.
     */
    public static final String TAG_ACTUAL_TYPE = "grandia_actual_type";

    /**
     * Appearance name chosen per player and group. appearanceModelData turns potion_N and scroll_N
     * names into custom model data.
     */
    public static final String TAG_APPEARANCE_ID = "grandia_appearance_id";

    public static final String TAG_WAND_CHARGES = "grandia_wand_charges";

    public static final String TAG_WAND_MAX_CHARGES = "grandia_wand_max_charges";

    /**
     * Stored as an int. Game times above Integer.MAX_VALUE are clamped on write and read back as
     * that ceiling.
     */
    public static final String TAG_WAND_LAST_RECHARGE_TICK = "grandia_wand_last_recharge_tick";

    /**
     * Wand ability absorbed into a staff. A non-blank value alone makes isStaffStack treat the
     * stack as a staff.
     */
    public static final String TAG_STAFF_ABSORBED_ABILITY = "grandia_staff_absorbed_ability";

    public static final String TAG_STAFF_ATTRIBUTES_UPGRADE_LEVEL = "grandia_staff_attributes_upgrade_level";

    public static final String TAG_UTILITY_ITEM = "grandia_utility_item";

    /**
     * markHotbarLockedCombatItems clears both keys from hotbar and offhand stacks every tick. The
     * lock itself is decided from the curse marker and combat type, not from these keys.
     */
    public static final String TAG_HOTBAR_LOCKED = "grandia_hotbar_locked";

    public static final String TAG_HOTBAR_LOCK_OWNER = "grandia_hotbar_lock_owner";

    /**
     * Starter weapon ids and the warrior fallback. warriorStarterTachiId, warriorStarterWeapon and
     * starterWeapon write the same ids as literals.
     */
    private static final String WARRIOR_STARTER_TACHI_ID = "epicfight:iron_tachi";

    private static final String PALADIN_STARTER_GREATSWORD_ID = "epicfight:iron_greatsword";

    private static final String WARRIOR_STARTER_FALLBACK_ID = "minecraft:wooden_sword";

    /**
     * Constant modifier ids let addOrUpdateTransientModifier replace, and removeModifier remove,
     * the same modifier on every refresh instead of stacking new copies.
     */
    private static final ResourceLocation UPGRADE_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "upgrade_attack_speed");

    private static final ResourceLocation STRENGTH_ATTACK_SPEED_PENALTY_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "strength_attack_speed_penalty");

    private static final ResourceLocation MAGE_STARTER_STAFF_ATTACK_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "mage_starter_staff_attack_damage");

    private static final ResourceLocation MAGE_STARTER_STAFF_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "mage_starter_staff_attack_speed");

    private static final ResourceLocation STAFF_UPGRADE_ATTACK_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "staff_upgrade_attack_damage");

    private static final ResourceLocation STAFF_UPGRADE_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "staff_upgrade_attack_speed");

    private static final ResourceLocation CLASS_SKILL_MOVEMENT_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_movement_speed");

    private static final ResourceLocation CLASS_SKILL_ATTACK_SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_attack_speed");

    private static final ResourceLocation CLASS_SKILL_ARMOR_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_armor");

    private static final ResourceLocation CLASS_SKILL_TOUGHNESS_ID =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "class_skill_toughness");

    /**
     * Two ids per ring effect. Ring slot 0 uses the _0 id and every other ring slot uses the _1
     * id, so a third ring of the same type in a later slot replaces the second ring's modifier
     * rather than adding a third.
     */
    private static final ResourceLocation RING_HASTE_SPEED_ID_0 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_haste_speed_0");

    private static final ResourceLocation RING_HASTE_SPEED_ID_1 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_haste_speed_1");

    private static final ResourceLocation RING_FUROR_ATTACK_SPEED_ID_0 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_furor_attack_speed_0");

    private static final ResourceLocation RING_FUROR_ATTACK_SPEED_ID_1 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_furor_attack_speed_1");

    private static final ResourceLocation RING_MIGHT_HEALTH_ID_0 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_might_health_0");

    private static final ResourceLocation RING_MIGHT_HEALTH_ID_1 =
            ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "ring_might_health_1");

    /**
     * Effect length in ticks. applyGrandiaAccessoryEffects runs every 100 ticks, so each ring
     * effect is renewed before its 160 ticks run out.
     */
    private static final int RING_EFFECT_DURATION = 160;

    /**
     * Per player, the game time at which a ring of evasion may next halve damage. It is set 30
     * ticks ahead whenever a ring triggers, and all evasion rings the player wears share it.
     */
    private static final Map<UUID, Long> RING_EVASION_COOLDOWN = new ConcurrentHashMap<>();

    /**
     * Keys are uuid:skill, with a target UUID appended for per-target skills. Values are the game
     * time the skill becomes ready again. classSkillReady removes every expired entry whenever it
     * grants a use.
     */
    private static final Map<String, Long> CLASS_SKILL_COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Per-player stacks that were combat-carry locked on the previous tick. Entries are compared
     * by item and components, not identity, so a copied or re-created stack still matches.
     * Keyed by player UUID. Each player's entry is replaced every tick with copies of the cursed
     * combat items found in the hotbar and offhand.
     */
    private static final Map<UUID, List<ItemStack>> LAST_COMBAT_CARRY_LOCKS = new ConcurrentHashMap<>();

    /**
     * Namespaces seeded into the default whitelist. normalizeLootWhitelist adds any missing one
     * back on every load.
     */
    private static final List<String> WEAPON_MODS = List.of(
            "simplyswords", "cataclysm", "simplycataclysm", "born_in_chaos_v1",
            "mcb", "fdbosses", "block_factorys_bosses", "bossesrise",
            "mochas_bosses", "epicknights", "epicknightsaddon", "arphex"
    );

    /**
     * Default allowed_weapon_keywords, added back on each load if missing. Matching is by
     * substring, so bow also matches any path that contains it, such as crossbow.
     */
    private static final List<String> WEAPON_HINTS = List.of(
            "sword", "blade", "dagger", "knife", "dirk", "katana", "saber", "rapier", "longsword", "greatsword",
            "claymore", "spear", "lance", "glaive", "halberd", "scythe", "mace", "hammer", "battleaxe", "greataxe",
            "waraxe", "trident", "bow", "crossbow", "staff", "wand", "scepter", "sceptre"
    );

    /**
     * Default blocked keywords, matched as substrings of item paths, so each one also rejects any
     * longer path that contains it. normalizeLootWhitelist adds back any the file lacks.
     */
    private static final List<String> BLOCKED_LOOT_KEYWORDS = List.of(
            "hoe", "pickaxe", "shovel", "fishing_rod", "shears", "flint_and_steel", "meat", "beef", "pork", "chicken",
            "mutton", "fish", "food", "seed", "crop", "ingot", "nugget", "dust", "shard", "block", "spawn_egg",
            "bucket", "boat", "minecart", "music_disc", "book", "banner", "painting", "horse_armor"
    );

    /**
     * pickaxe contains axe, so isAllowedByWhitelist checks these tool names before the separate
     * rule for axes.
     */
    private static final List<String> TOOL_KEYWORDS = List.of("pickaxe", "shovel", "hoe");

    /**
     * Names that let an axe-like path count as a weapon. The whitelist and isBlockedLootItem treat
     * any other path that contains axe as a tool.
     */
    private static final List<String> AXE_WEAPON_HINTS = List.of("battleaxe", "battle_axe", "greataxe", "great_axe", "waraxe", "war_axe");

    /**
     * classifyEquipmentType tries dagger, then longsword, then staff hints, so a name that matches
     * several groups gets the first match.
     */
    private static final List<String> DAGGER_HINTS = List.of("dagger", "knife", "dirk", "shortblade");

    private static final List<String> LONGSWORD_HINTS = List.of("longsword", "long_sword", "greatsword", "great_sword", "claymore");

    private static final List<String> STAFF_HINTS = List.of("staff", "wand", "scepter", "sceptre");

    /**
     * inspectItem uses these only together with an armor attribute, so a matching name alone never
     * makes an item armor.
     */
    private static final List<String> ARMOR_HINTS = List.of("helmet", "chestplate", "leggings", "boots", "armor", "mask", "hood", "robe");

    /**
     * Exact ids that isAllowedByWhitelist rejects before any other rule, even when the whitelist
     * is disabled.
     */
    private static final Set<String> BLOCKED_EQUIPMENT_LOOT_ITEMS = Set.of(
            "arphex:blade_display",
            "arphex:scythe_display"
    );

    /**
     * Lazily loaded config cache; null means the file is read on the next access. reload clears
     * all five, and each accessor then reloads its own file independently.
     */
    private static StrengthConfig strengthConfig;

    private static EquipmentLootConfig lootConfig;

    private static LootWhitelistConfig lootWhitelistConfig;

    private static ConsumableLootConfig consumableLootConfig;

    private static IdentificationRulesConfig identificationRulesConfig;

    private GrandiaEquipment() {
    }

    /**
     * Loads the whitelist and consumable configs and writes them back. It then grows the strength
     * config from the item dump, or from a full registry scan when there is no dump, mirrors it
     * into the loot table and prunes forbidden rows. A file is rewritten only when a count shows a
     * change. A write failure is logged, and the in-memory configs keep their changes until the
     * next reload.
     */
    public static void bootstrapConfigs() {
        lootWhitelistConfig();
        consumableLootConfig();
        List<EquipmentInfo> equipment = readDumpEquipment();
        StrengthConfig strengths = strengthConfig();
        // An empty list means the dump is missing or unreadable. An empty modid makes
        // scanEquipment cover every namespace.
        int added = addMissingStrengthEntries(strengths, equipment.isEmpty() ? scanEquipment("") : equipment);
        if (added > 0) {
            try {
                writeStrengthConfig(strengths);
            } catch (IOException exception) {
                GrandiaDungeons.LOGGER.warn("[Grandia] Failed to update equipment_strength.json from item dump.", exception);
            }
        }
        EquipmentLootConfig loot = lootConfig();
        // Adding runs first so that pruning also sees the freshly mirrored rows. Pruning then
        // removes disabled rows and rows that no longer pass the category, whitelist or strength
        // checks, hand-added rows included.
        int lootAdded = addMissingLootEntries(loot, strengths);
        int lootRemoved = removeForbiddenLootEntries(loot);
        if (lootAdded > 0 || lootRemoved > 0) {
            try {
                writeLootConfig(loot);
            } catch (IOException exception) {
                GrandiaDungeons.LOGGER.warn("[Grandia] Failed to update equipment_loot.json from item dump.", exception);
            }
        }
    }

    /**
     * Only drops the cached configs. Each file is reread on its next accessor call, and the
     * whitelist, consumable and rules readers also rewrite their files in normalized form.
     */
    public static void reload() {
        strengthConfig = null;
        lootConfig = null;
        lootWhitelistConfig = null;
        consumableLootConfig = null;
        identificationRulesConfig = null;
    }

    /**
     * Scans the registry, overwrites item_dump.json with the result, then merges it into the
     * strength and loot configs the same way bootstrapConfigs does. A null or blank modid dumps
     * every namespace. If any later write fails the result reports zero counts, even though the
     * dump file may already be on disk.
     */
    public static DumpResult dumpItems(String modid) {
        // Registry namespaces are lowercase, so trimming and lowercasing lets an input such as '
        // SimplySwords ' match its namespace.
        String normalizedModid = modid == null ? "" : modid.trim().toLowerCase(Locale.ROOT);
        List<EquipmentInfo> allEquipment = scanEquipment(normalizedModid);
        try {
            Files.createDirectories(CONFIG_DIR);
            DumpRoot dump = new DumpRoot();
            dump.items = allEquipment;
            Files.writeString(ITEM_DUMP_FILE, GSON.toJson(dump), StandardCharsets.UTF_8);
            StrengthConfig config = strengthConfig();
            int added = addMissingStrengthEntries(config, allEquipment);
            if (added > 0) {
                writeStrengthConfig(config);
            }
            EquipmentLootConfig loot = lootConfig();
            int lootAdded = addMissingLootEntries(loot, config);
            int lootRemoved = removeForbiddenLootEntries(loot);
            if (lootAdded > 0 || lootRemoved > 0) {
                writeLootConfig(loot);
            }
            return new DumpResult(allEquipment.size(), added, ITEM_DUMP_FILE);
        } catch (IOException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to write item dump.", exception);
            return new DumpResult(0, 0, ITEM_DUMP_FILE);
        }
    }

    /**
     * Checks each equipment row against the registry, its category and whitelist, and its
     * strength; failing rows are removed and the file is rewritten. Consumable rows are checked
     * but never removed. Valid equipment rows get item set to their key and a blank category
     * filled from type, but those edits reach disk only when some row was also removed. The
     * returned sizes are taken after removal.
     */
    public static LootValidationResult validateLoot() {
        EquipmentLootConfig equipment = lootConfig();
        ConsumableLootConfig consumables = consumableLootConfig();
        List<String> warnings = new ArrayList<>();
        int removed = 0;
        List<String> removeEquipment = new ArrayList<>();
        for (Map.Entry<String, LootEntryConfig> entry : equipment.items.entrySet()) {
            String idText = entry.getKey();
            LootEntryConfig value = entry.getValue();
            // A blank loot_category falls back to the row's type, so rows without a category are
            // judged by their type.
            String category = value.loot_category != null && !value.loot_category.isBlank() ? value.loot_category : value.type;
            boolean invalid = false;
            // tryParse returns null for a malformed id. That case is reported the same way as an
            // unregistered item.
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                invalid = true;
                warnings.add("Missing registry item in equipment_loot.json: " + idText);
            } else if (!isEquipmentCategory(category) || !isAllowedByWhitelist(idText, category)) {
                invalid = true;
                warnings.add("Forbidden equipment loot item: " + idText);
            } else if (value.required_strength <= 0) {
                invalid = true;
                warnings.add("Equipment item has no required_strength: " + idText);
            }
            if (invalid) {
                removeEquipment.add(idText);
                GrandiaDungeons.LOGGER.warn("[Grandia] WARNING forbidden item in loot config: {}", idText);
            } else {
                value.item = idText;
                value.loot_category = category;
            }
        }
        // Removal waits until iteration ends, because removing from the LinkedHashMap while
        // iterating its entry set would throw ConcurrentModificationException.
        for (String id : removeEquipment) {
            equipment.items.remove(id);
            removed++;
            GrandiaDungeons.LOGGER.info("[Grandia] Removed forbidden loot item: {}", id);
        }
        // Consumable problems only add warnings. The rows stay both in memory and on disk.
        for (Map.Entry<String, ConsumableLootEntry> entry : consumables.items.entrySet()) {
            String idText = entry.getKey();
            ConsumableLootEntry value = entry.getValue();
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                warnings.add("Missing registry item in consumable_loot.json: " + idText);
                GrandiaDungeons.LOGGER.warn("[Grandia] WARNING forbidden item in loot config: {}", idText);
                continue;
            }
            if (!isAllowedGrandiaConsumable(idText, value.loot_category)) {
                warnings.add("Forbidden consumable loot item: " + idText);
                GrandiaDungeons.LOGGER.warn("[Grandia] WARNING forbidden item in loot config: {}", idText);
                continue;
            }
            value.item = idText;
        }
        // A failed write is reported through the warnings; the removals still hold in memory.
        if (!removeEquipment.isEmpty()) {
            try {
                writeLootConfig(equipment);
            } catch (IOException exception) {
                warnings.add("Failed to write cleaned equipment_loot.json: " + exception.getMessage());
            }
        }
        GrandiaDungeons.LOGGER.info(
                "[Grandia] Loot validation OK: equipment={}, consumables={}",
                equipment.items.size(),
                consumables.items.size()
        );
        return new LootValidationResult(equipment.items.size(), consumables.items.size(), removed, warnings);
    }

    /**
     * Counts how many scroll and potion pool types resolve to registered items. A pool with two or
     * fewer scroll types, or one or fewer potion types, is flagged. removedCount carries the total
     * warning count, per-entry warnings included.
     */
    public static LootValidationResult validateConsumablePools() {
        ConsumableLootConfig config = consumableLootConfig();
        List<String> warnings = new ArrayList<>();
        int scrollTypes = validateRandomPool("scroll", config.scrolls == null ? List.of() : config.scrolls.random_pool, warnings);
        int potionTypes = validateRandomPool("potion", config.potions == null ? List.of() : config.potions.random_pool, warnings);
        if (scrollTypes <= 2) warnings.add("Scroll random pool must contain more than upgrade/remove_curse.");
        if (potionTypes <= 1) warnings.add("Potion random pool must contain more than strength.");
        GrandiaDungeons.LOGGER.info("[Grandia] Consumable validation: scrollTypes={}, potionTypes={}", scrollTypes, potionTypes);
        return new LootValidationResult(0, scrollTypes + potionTypes, warnings.size(), warnings);
    }

    /**
     * Returns how many entries are usable. Each blank or unresolvable entry adds one warning and
     * is not counted. Weights are not examined here.
     */
    private static int validateRandomPool(String group, List<RandomPoolEntry> pool, List<String> warnings) {
        int valid = 0;
        for (RandomPoolEntry entry : pool) {
            if (entry == null || entry.type == null || entry.type.isBlank()) {
                warnings.add("Blank " + group + " random pool entry.");
                continue;
            }
            if (GrandiaItems.itemByType(entry.type) == null) {
                warnings.add("Missing " + group + " item skipped: " + entry.type);
                continue;
            }
            valid++;
        }
        return valid;
    }

    /**
     * Audits one player's carried stacks and discovered-type records. checked counts every
     * inventory and armor slot, empty slots included, and each broken rule adds one to invalid.
     */
    public static LootValidationResult validateIdentification(ServerPlayer player) {
        List<String> warnings = new ArrayList<>();
        int checked = 0;
        int invalid = 0;
        // Inventory's container size spans the main slots, armor and offhand, so worn armor is
        // checked here and again in the armor loop below.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            invalid += validateIdentificationStack(player.getInventory().getItem(slot), warnings);
            checked++;
        }
        for (ItemStack stack : player.getArmorSlots()) {
            invalid += validateIdentificationStack(stack, warnings);
            checked++;
        }
        // A blank discovered type cannot match any item, so each one counts as a problem.
        for (String type : GrandiaPlayerData.identifiedConsumableTypes(player.getUUID(), "scroll")) {
            if (type == null || type.isBlank()) {
                warnings.add("Blank known scroll type");
                invalid++;
            }
        }
        for (String type : GrandiaPlayerData.identifiedConsumableTypes(player.getUUID(), "potion")) {
            if (type == null || type.isBlank()) {
                warnings.add("Blank known potion type");
                invalid++;
            }
        }
        // Every known type must belong to its group's list, and every potion, scroll and ring type
        // must have a mapping.
        invalid += validateKnownTypes(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateKnownTypes(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateKnownTypes(player, "ring", GrandiaItems.RING_TYPES, warnings);
        invalid += validateKnownTypes(player, "wand", GrandiaItems.WAND_TYPES, warnings);
        invalid += validateKnownTypes(player, "artifact", GrandiaItems.ARTIFACT_TYPES, warnings);
        invalid += validateMapping(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateMapping(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateMapping(player, "ring", GrandiaItems.RING_TYPES, warnings);
        return new LootValidationResult(checked, 0, invalid, warnings);
    }

    /**
     * Creates the run's item mappings first when needed, so a fresh player is checked against
     * generated mappings rather than against none. equipmentCount here reports how many mapped
     * types exist: potions plus scrolls plus rings.
     */
    public static LootValidationResult validateItemMappings(ServerPlayer player) {
        List<String> warnings = new ArrayList<>();
        int invalid = 0;
        GrandiaPlayerData.ensureRunItemMappings(player.getUUID());
        invalid += validateMapping(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateMapping(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateMapping(player, "ring", GrandiaItems.RING_TYPES, warnings);
        invalid += validateKnownTypes(player, "potion", GrandiaItems.POTION_TYPES, warnings);
        invalid += validateKnownTypes(player, "scroll", GrandiaItems.SCROLL_TYPES, warnings);
        invalid += validateKnownTypes(player, "ring", GrandiaItems.RING_TYPES, warnings);
        invalid += validateKnownTypes(player, "wand", GrandiaItems.WAND_TYPES, warnings);
        invalid += validateKnownTypes(player, "artifact", GrandiaItems.ARTIFACT_TYPES, warnings);
        return new LootValidationResult(GrandiaItems.POTION_TYPES.size() + GrandiaItems.SCROLL_TYPES.size() + GrandiaItems.RING_TYPES.size(), 0, invalid, warnings);
    }

    /**
     * Counts known types of one group that are not in its valid list. strength_potion is an alias
     * of potion_of_strength and is translated before the membership test, so the alias is never
     * flagged.
     */
    private static int validateKnownTypes(ServerPlayer player, String group, List<String> validTypes, List<String> warnings) {
        int invalid = 0;
        for (String known : GrandiaPlayerData.knownTypes(player.getUUID(), group)) {
            String normalized = "strength_potion".equals(known) ? "potion_of_strength" : known;
            if (!validTypes.contains(normalized)) {
                warnings.add("Invalid known " + group + " type: " + known);
                invalid++;
            }
        }
        return invalid;
    }

    /**
     * A type counts as mapped only when its key exists with a non-blank value. Each unmapped type
     * adds one warning.
     */
    private static int validateMapping(ServerPlayer player, String group, List<String> validTypes, List<String> warnings) {
        int invalid = 0;
        Map<String, String> mappings = GrandiaPlayerData.itemMappings(player.getUUID(), group);
        for (String type : validTypes) {
            if (!mappings.containsKey(type) || mappings.get(type).isBlank()) {
                warnings.add("Missing " + group + " mapping: " + type);
                invalid++;
            }
        }
        return invalid;
    }

    /**
     * Applies five independent rules to one stack, so a stack can add 0 to 5 problems. Hidden gear
     * must keep its actual upgrade because its display level is zeroed, and starter gear must
     * never be hidden or cursed.
     */
    private static int validateIdentificationStack(ItemStack stack, List<String> warnings) {
        if (stack.isEmpty()) return 0;
        CompoundTag tag = customTag(stack);
        int invalid = 0;
        if (tag.getBoolean("grandia_unidentified") && !tag.contains("grandia_actual_upgrade_level")) {
            warnings.add("Unidentified equipment has no actual upgrade: " + itemId(stack));
            invalid++;
        }
        if (tag.getBoolean("grandia_cursed") && tag.getString("grandia_curse_type").isBlank()) {
            warnings.add("Cursed item has no curse type: " + itemId(stack));
            invalid++;
        }
        if (tag.getBoolean("grandia_unidentified_consumable") && tag.getString("grandia_consumable_type").isBlank()) {
            warnings.add("Unidentified consumable has no type: " + itemId(stack));
            invalid++;
        }
        if ((tag.getBoolean("grandia_unidentified") || tag.getBoolean("grandia_unidentified_consumable")) && tag.getString("grandia_actual_type").isBlank()) {
            warnings.add("Unidentified item has no actual_type: " + itemId(stack));
            invalid++;
        }
        if (tag.getBoolean("grandia_starter_item") && (tag.getBoolean("grandia_unidentified") || tag.getBoolean("grandia_cursed"))) {
            warnings.add("Starter gear is unidentified or cursed: " + itemId(stack));
            invalid++;
        }
        return invalid;
    }

    /**
     * The cap passed and the one shown in the capped message are both MAX_STRENGTH. Effects are
     * refreshed before the sync, so the client receives the new strength and its effects together.
     */
    public static boolean drinkStrengthPotion(ServerPlayer player) {
        // When the cap stops the gain, applied is false, and the else branch shows MAX_STRENGTH
        // instead of the player's strength.
        boolean applied = GrandiaPlayerData.addRunStrength(player, 1, MAX_STRENGTH);
        if (applied) {
            refreshClassSkillEffects(player);
            GrandiaPlayerData.syncToPlayer(player);
            int strength = GrandiaPlayerData.getStrength(player.getUUID());
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.strength_increased", strength), true);
        } else {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.strength_capped", MAX_STRENGTH), true);
        }
        return applied;
    }

    /**
     * Raises the target by one level. The target must be loot weapon or armor, or a ring, wand,
     * artifact or grimoire, and its type must be weapon, armor or an accessory type. A maxed
     * target shows the maxed message. onScrollStacked consumes a scroll only when this returns
     * true.
     */
    public static boolean upgradeWithScroll(ServerPlayer player, ItemStack target) {
        String type = typeFor(target);
        if (!isPlayerUpgradeableTarget(target) || (!isWeaponType(type) && !isArmorType(type) && !isGrandiaAccessoryType(type))) {
            return false;
        }
        if (upgradeLevel(target) >= MAX_UPGRADE_LEVEL) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.scroll_maxed"), true);
            return false;
        }
        // upgradeStack repeats the type and max checks. A false result from it returns without any
        // message.
        if (!upgradeStack(target)) return false;
        int level = upgradeLevel(target);
        GrandiaDungeons.LOGGER.debug("[Grandia] Scroll upgraded item: item={}, type={}, level={}", itemId(target), type, level);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.scroll_upgraded", level), true);
        return true;
    }

    /**
     * Combines two matching items into one at their summed level, clamped to 1..50. Levels 3 and 4
     * give 7, 0 and 0 give 1, and 30 and 25 give 50. Both stacks must share equipment type, actual
     * type and item, and both must be upgradeable. The result is a one-count copy of first
     * carrying first's other data, and neither input is changed. Any failed check returns EMPTY.
     */
    public static ItemStack mergeSmithUpgrade(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty() || first.getCount() < 1 || second.getCount() < 1) return ItemStack.EMPTY;
        String firstKind = typeFor(first);
        String secondKind = typeFor(second);
        if (!Objects.equals(firstKind, secondKind) || (!isWeaponType(firstKind) && !isArmorType(firstKind) && !isGrandiaAccessoryType(firstKind))) {
            return ItemStack.EMPTY;
        }
        if (!isPlayerUpgradeableTarget(first) || !isPlayerUpgradeableTarget(second)) {
            return ItemStack.EMPTY;
        }
        String firstType = actualTypeOr(first, itemId(first));
        String secondType = actualTypeOr(second, itemId(second));
        // The actual type falls back to the full id, so plain equipment only matches another copy
        // of the same item.
        if (!Objects.equals(firstType, secondType) || first.getItem() != second.getItem()) {
            return ItemStack.EMPTY;
        }
        int sum = upgradeLevel(first) + upgradeLevel(second);
        int next = Mth.clamp(sum <= 0 ? 1 : sum, 1, MAX_UPGRADE_LEVEL);
        ItemStack result = first.copy();
        result.setCount(1);
        return setUpgradeLevel(result, next) ? result : ItemStack.EMPTY;
    }

    public static boolean upgradeHeldOrEquippedWithScroll(ServerPlayer player, InteractionHand scrollHand) {
        InteractionHand targetHand = scrollHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (upgradeWithScroll(player, player.getItemInHand(targetHand))) {
            return true;
        }
        return upgradeFirstEquippedAccessoryWithScroll(player);
    }

    /**
     * Tries the artifact slot 5 first, then ring slots 0..4. Only stacks whose type is a ring or
     * an artifact qualify, so a wand or grimoire in these slots is skipped. The upgrade edits the
     * stack in place, so the container is marked changed afterwards.
     */
    public static boolean upgradeFirstEquippedAccessoryWithScroll(ServerPlayer player) {
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        int[] order = new int[] {5, 0, 1, 2, 3, 4};
        for (int slot : order) {
            ItemStack stack = accessories.getItem(slot);
            if (stack.isEmpty() || !isPlayerUpgradeableTarget(stack)) continue;
            // The registry path is the type fallback here, so an untagged ring item still
            // qualifies by its id.
            String actualType = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
            if (!GrandiaItems.ARTIFACT_TYPES.contains(actualType) && !GrandiaItems.RING_TYPES.contains(actualType)) continue;
            if (upgradeWithScroll(player, stack)) {
                accessories.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the held ring or artifact into the accessory slots. A ring takes the first empty ring
     * slot, or slot 0 when all are full; an artifact always takes the artifact slot. A cursed
     * occupant blocks the swap and has its curse revealed. Stacks larger than one are refused. The
     * previous occupant, possibly EMPTY, goes to the hand.
     */
    public static boolean equipHeldAccessory(ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        boolean ring = isRingStack(held);
        boolean artifact = isArtifactStack(held);
        if (!ring && !artifact) return false;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        int targetSlot = -1;
        if (ring) {
            for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; i++) {
                if (accessories.getItem(i).isEmpty()) {
                    targetSlot = i;
                    break;
                }
            }
            if (targetSlot < 0) targetSlot = 0;
        } else {
            targetSlot = GrandiaExtraSlotsData.ARTIFACT_SLOT;
        }
        ItemStack equipped = accessories.getItem(targetSlot);
        // The curse check runs before the count check, so a cursed occupant has its curse revealed
        // even when the held stack would be refused.
        if (!equipped.isEmpty() && isCursed(equipped)) {
            showCursedEquipmentLocked(player, equipped);
            return false;
        }
        if (held.getCount() > 1) return false;
        accessories.setItem(targetSlot, held.copy());
        held = equipped.copy();
        player.setItemInHand(hand, held);
        accessories.setChanged();
        player.getInventory().setChanged();
        player.displayClientMessage(Component.translatable(ring ? "message.grandia_dungeons.ring_equipped" : "message.grandia_dungeons.artifact_equipped"), true);
        return true;
    }

    /**
     * Identifies at most one item. Equipment is tried first: the other hand, the used hand, then
     * inventory slots by index. Only after that are hidden potions and scrolls tried, in the other
     * hand and then the inventory. The first success ends the search and skips the failure
     * message.
     */
    public static boolean identifyFirstAvailable(ServerPlayer player, InteractionHand usedHand) {
        InteractionHand other = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (identifyEquipmentStack(player, player.getItemInHand(other))) return true;
        if (identifyEquipmentStack(player, player.getItemInHand(usedHand))) return true;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (identifyEquipmentStack(player, player.getInventory().getItem(slot))) return true;
        }
        if (identifyConsumableStack(player, player.getItemInHand(other))) return true;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (identifyConsumableStack(player, player.getInventory().getItem(slot))) return true;
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.no_unidentified_item"), true);
        return false;
    }

    /**
     * Hidden potions and scrolls are left to identifyConsumableStack. Rings, wands, artifacts and
     * equipment pass on to identifyStack.
     */
    private static boolean identifyEquipmentStack(ServerPlayer player, ItemStack stack) {
        return !customTag(stack).getBoolean("grandia_unidentified_consumable") && identifyStack(player, stack, true);
    }

    public static boolean removeCurseFromHeldOrEquipped(ServerPlayer player, InteractionHand usedHand) {
        return removeCurseFromCarriedItems(player, usedHand, false);
    }

    /**
     * Search order: other hand, used hand, armor, inventory, accessories, extra storage. With
     * removeAll false, the first cursed item found is cleaned and the method returns at once. With
     * true, every cursed item is cleaned, all three containers are marked changed and one message
     * is shown.
     */
    public static boolean removeCurseFromCarriedItems(ServerPlayer player, InteractionHand usedHand, boolean removeAll) {
        InteractionHand other = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());
        boolean removed = false;
        // The hands are handled before the loops. The inventory loop would reach the same stacks
        // again, but removeCurse returns false for a stack that is already clean, so nothing is
        // counted twice.
        removed |= removeCurse(player.getItemInHand(other));
        if (removed && !removeAll) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
            return true;
        }
        removed |= removeCurse(player.getItemInHand(usedHand));
        if (removed && !removeAll) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
            return true;
        }
        for (ItemStack stack : player.getArmorSlots()) {
            if (removeCurse(stack)) {
                removed = true;
                if (!removeAll) {
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (removeCurse(player.getInventory().getItem(slot))) {
                removed = true;
                if (!removeAll) {
                    player.getInventory().setChanged();
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        for (int slot = 0; slot < accessories.getContainerSize(); slot++) {
            if (removeCurse(accessories.getItem(slot))) {
                removed = true;
                if (!removeAll) {
                    accessories.setChanged();
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        for (int slot = 0; slot < storage.getContainerSize(); slot++) {
            if (removeCurse(storage.getItem(slot))) {
                removed = true;
                if (!removeAll) {
                    storage.setChanged();
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
                    return true;
                }
            }
        }
        if (removed) {
            player.getInventory().setChanged();
            accessories.setChanged();
            storage.setChanged();
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.curse_removed"), true);
            return true;
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.no_cursed_item"), true);
        return false;
    }

    /**
     * Records the stack's type as discovered and clears its hidden flags. Potions and scrolls are
     * rewritten through markKnownConsumable, which also normalizes them for stacking. Rings, wands
     * and artifacts only have their three flags changed. Stacks with no type, or a group outside
     * the five listed, are ignored.
     */
    public static void discoverConsumable(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        String type = consumableTypeFor(stack);
        if (type.isBlank()) return;
        String group = groupForStack(stack, type);
        if (!List.of("potion", "scroll", "ring", "wand", "artifact").contains(group)) return;
        GrandiaPlayerData.discoverItemType(player.getUUID(), group, type);
        if ("potion".equals(group) || "scroll".equals(group)) {
            markKnownConsumable(player, stack, group, type);
        } else {
            putBoolean(stack, "grandia_unidentified_consumable", false);
            putBoolean(stack, "grandia_unidentified", false);
            putBoolean(stack, "grandia_identified", true);
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Consumable discovered: {}", type);
    }

    /**
     * Order: grandia_actual_type, then grandia_consumable_type, then fallback; a null fallback
     * gives ''. Callers often pass the registry path as fallback, so untagged items are classed by
     * their own id.
     */
    public static String actualTypeOr(ItemStack stack, String fallback) {
        if (!stack.isEmpty()) {
            String actual = customTag(stack).getString("grandia_actual_type");
            if (!actual.isBlank()) return actual;
            String consumable = customTag(stack).getString("grandia_consumable_type");
            if (!consumable.isBlank()) return consumable;
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * Asks GrandiaItems for the type's group, translating strength_potion first. When there is no
     * group, the stack is tested as ring, wand and artifact in turn; after that the strength
     * potion item counts as potion and everything else as scroll.
     */
    private static String groupForStack(ItemStack stack, String type) {
        String group = GrandiaItems.groupForType("strength_potion".equals(type) ? "potion_of_strength" : type);
        if (!group.isBlank()) return group;
        if (isRingStack(stack)) return "ring";
        if (isWandStack(stack)) return "wand";
        if (isArtifactStack(stack)) return "artifact";
        return stack.is(GrandiaItems.STRENGTH_POTION.get()) ? "potion" : "scroll";
    }

    /**
     * Grants half the experience needed for the next level, at least 50. A need of 300 gives 150,
     * and a need of 60 gives 50.
     */
    public static void grantPotionExperience(ServerPlayer player) {
        GrandiaPlayerData.addExp(player, Math.max(50, GrandiaPlayerData.getExpNeed(player.getUUID()) / 2));
    }

    /**
     * Spends one charge. Time-based recharge runs first so charges earned while idle are counted,
     * the stored max is synced to the player's skill-adjusted max, and a missing charge tag reads
     * as full. With MAGE_MANA level n a cast is free with chance min(0.18, n * 0.01), which is 5%
     * at level 5. Each cast resets the recharge clock and identifies a hidden wand.
     */
    public static boolean consumeWandCharge(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return false;
        rechargeWandFromTime(player, stack);
        // customTag returns a copy taken after the recharge, so it sees the recharged count. The
        // putInt calls below do not update this local copy.
        CompoundTag tag = customTag(stack);
        int max = maxWandCharges(player, stack);
        if (tag.getInt("grandia_wand_max_charges") != max) {
            putInt(stack, "grandia_wand_max_charges", max);
        }
        int charges = tag.contains("grandia_wand_charges") ? Mth.clamp(tag.getInt("grandia_wand_charges"), 0, max) : max;
        if (charges <= 0) {
            playWandSound(player, "grandia_dungeons:wand.fail", stack, 0.75F, 0.92F);
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.wand_no_charges"), true);
            return false;
        }
        int mana = activeSkillLevel(player, GrandiaSkill.MAGE_MANA);
        boolean freeCast = mana > 0 && player.getRandom().nextFloat() < Math.min(0.18F, mana * 0.01F);
        putInt(stack, "grandia_wand_charges", freeCast ? charges : charges - 1);
        // Restarting the clock on every cast discards any progress toward the next charge.
        putInt(stack, "grandia_wand_last_recharge_tick", (int) Math.min(Integer.MAX_VALUE, player.level().getGameTime()));
        if (isUnidentified(stack)) {
            identifyStack(player, stack, true);
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Wand fired: type={}, charges={}/{}", actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()), freeCast ? charges : charges - 1, max);
        return true;
    }

    /**
     * Fills each hand's wand to its skill-adjusted max and plays a sound for each. The recharge
     * timestamp is left as it was. The message appears even when neither hand holds a wand.
     */
    public static void rechargeHeldWands(ServerPlayer player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (isWandStack(stack)) {
                putInt(stack, "grandia_wand_charges", maxWandCharges(player, stack));
                playWandSound(player, "grandia_dungeons:wand.charge_full", stack, 0.7F, 1.05F);
            }
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.wands_recharged"), true);
    }

    /**
     * Tags the chest-slot item as hero armor for the player's current class, marked as loot,
     * identified and unbreakable. An empty chest slot first receives a new leather chestplate. Any
     * curse or strength tags already on the piece stay as they were.
     */
    public static void grantHeroArmor(ServerPlayer player) {
        ItemStack armor = player.getItemBySlot(EquipmentSlot.CHEST);
        if (armor.isEmpty()) {
            armor = new ItemStack(Items.LEATHER_CHESTPLATE);
            player.setItemSlot(EquipmentSlot.CHEST, armor);
        }
        putBoolean(armor, "grandia_hero_armor", true);
        putString(armor, "grandia_class", GrandiaPlayerData.getGrandiaClass(player.getUUID()).id());
        putBoolean(armor, "grandia_loot_item", true);
        putBoolean(armor, "grandia_identified", true);
        putString(armor, "grandia_equipment_type", "armor");
        markUnbreakable(armor);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.hero_armor_unlocked"), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Hero armor granted: class={}", GrandiaPlayerData.getGrandiaClass(player.getUUID()).id());
    }

    /**
     * True when any worn armor piece carries the hero flag, not only the chest slot.
     */
    public static boolean hasHeroArmor(ServerPlayer player) {
        for (ItemStack stack : player.getArmorSlots()) {
            if (customTag(stack).getBoolean("grandia_hero_armor")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-item strength data from equipment_strength.json; strengthEntry also builds one on the
     * fly from stack tags. Generated entries derive their tier and floor range from
     * required_strength.
     */
    public static final class StrengthEntry {
        public String type = "";
        public int required_strength = 0;
        /**
         * 0 or less means unset. baseRequired and copyEntry then fall back to required_strength.
         */
        public int base_required_strength = 0;
        public int tier = 0;
        /**
         * An entry is offered as loot from min_floor up to ten floors past max_floor. A value of 0
         * or less turns either bound off.
         */
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        /**
         * A base of 0 or less counts as unset.
         * A base of zero or less means "not set", so the current requirement is used instead.
         * A base of zero or below falls back to the current requirement. For example, base 0 with
         * required 13 gives 13.
         * A base_required_strength of zero or less falls back to required_strength.
         * A base requirement of zero or less falls back to required_strength.
         */
        int baseRequired() {
            // A positive base_required_strength wins. Otherwise the current requirement is used,
            // so base 0 with required 12 gives 12.
            // Falls back to required_strength when no separate base strength is set.
            // Falls back to the current requirement when no base is set.
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }
    }

    private static final class SourceLoot {
        /**
         * A source entry without an explicit value rolls equipment at 5%.
         * A fraction between 0 and 1, so 0.05 is a 5% roll.
         */
        double equipment_chance = 0.05D;
        /**
         * Passed as quality to createEquipmentLoot. It raises the target tier, widens the upgrade
         * range and allows items that need slightly more strength.
         */
        int tier_bonus = 0;
    }

    /**
     * Removes earlier starter items first, so a repeated call replaces the kit rather than adding
     * a second one. It then gives the class weapon, one arrow for hunters, the class grimoire,
     * four near-black leather armor pieces, and a winebag unless one is carried. Each item goes
     * into the inventory or is dropped at the player when the inventory is full.
     */
    public static void giveStarterKit(ServerPlayer player, GrandiaClass grandiaClass) {
        GrandiaDungeons.LOGGER.debug("[Grandia] Giving starter kit: player={}, class={}", player.getGameProfile().getName(), grandiaClass.id());
        removeStarterItems(player);
        ItemStack weapon = starterWeapon(grandiaClass);
        if (!weapon.isEmpty()) {
            ItemStack preparedWeapon = prepareStarterLoot(weapon, starterWeaponType(grandiaClass));
            GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon selected: class={}, item={}", grandiaClass.id(), itemId(preparedWeapon));
            GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon: {}", itemId(preparedWeapon));
            giveOrDrop(player, preparedWeapon);
        }
        // A single arrow. onLivingGetProjectile also supplies starter bows with a fresh arrow as
        // their projectile.
        if (grandiaClass == GrandiaClass.HUNTER) {
            giveOrDrop(player, new ItemStack(Items.ARROW));
        }
        giveStarterGrimoire(player, grandiaClass);
        giveStarterArmorPiece(player, Items.LEATHER_HELMET);
        giveStarterArmorPiece(player, Items.LEATHER_CHESTPLATE);
        giveStarterArmorPiece(player, Items.LEATHER_LEGGINGS);
        giveStarterArmorPiece(player, Items.LEATHER_BOOTS);
        GrandiaDungeons.LOGGER.debug("[Grandia] Starter armor full set given");
        giveStarterWinebag(player);
    }

    /**
     * Does nothing when a waterskin is already in a hand or any inventory slot, so repeated calls
     * never give a second one.
     */
    public static void giveStarterWinebag(ServerPlayer player) {
        if (hasWinebag(player)) {
            return;
        }
        var winebag = new ItemStack(GrandiaItems.WATERSKIN.get());
        DewFlaskItem.prepareStarterWinebag(winebag);
        giveOrDrop(player, winebag);
        GrandiaDungeons.LOGGER.debug("[Grandia] Starter winebag given: player={}, dew={}/{}", player.getGameProfile().getName(), DewFlaskItem.dew(winebag), 32);
    }

    private static boolean hasWinebag(ServerPlayer player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (stack.is(GrandiaItems.WATERSKIN.get())) {
                return true;
            }
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(GrandiaItems.WATERSKIN.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An EMPTY grimoire means nothing is given for this class.
     */
    private static void giveStarterGrimoire(ServerPlayer player, GrandiaClass grandiaClass) {
        ItemStack grimoire = GrandiaGrimoireSummons.createStarterGrimoire(grandiaClass);
        if (grimoire.isEmpty()) {
            return;
        }
        giveOrDrop(player, grimoire);
    }

    /**
     * Same as giveStarterKit.
     */
    public static void giveStarterGear(ServerPlayer player, GrandiaClass grandiaClass) {
        giveStarterKit(player, grandiaClass);
    }

    public static void giveWarriorStarterGear(ServerPlayer player) {
        giveStarterKit(player, GrandiaClass.WARRIOR);
    }

    /**
     * Handles one loot event. With a player, budgeted items, food, identify and remove-curse
     * items, a random consumable, torches and arrows go straight to that player. Equipment then
     * rolls at the source chance plus a floor bonus and ring luck; on a hit it is prepared and
     * given an identification roll. Special accessory loot and class grimoires roll after every
     * outcome. Returns true only when equipment dropped.
     */
    public static boolean maybeDropRunLoot(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random) {
        // Consumable and resource budgets roll first; the equipment roll below uses the source's configured chance.
        if (player != null) {
            maybeDropBudgetedConsumable(level, pos, player, floor, source, random, true);
            maybeDropBudgetedConsumable(level, pos, player, floor, source, random, false);
            maybeDropBudgetedResource(level, pos, player, floor, source, random, "food", 2 + random.nextInt(3), GrandiaItems.FOOD_TYPES);
            maybeDropBudgetedResource(level, pos, player, floor, source, random, "identify", 1 + random.nextInt(2), List.of("scroll_of_identification", "rune_of_identification"));
            maybeDropBudgetedResource(level, pos, player, floor, source, random, "remove_curse", random.nextBoolean() ? 1 : 0, List.of("scroll_of_remove_curse", "rune_of_remove_curse"));
            maybeDropRandomConsumable(level, pos, player, source, random);
            maybeDropTemporaryTorches(level, pos, player, floor, source, random);
            maybeDropArrows(player, floor, source, random);
        }
        EquipmentLootConfig config = lootConfig();
        if (!config.enabled) {
            return false;
        }
        // Unknown sources use the normal_chest settings; a null or blank source already normalizes
        // to normal_chest. Only a config without a normal_chest entry gives null and stops here.
        SourceLoot sourceLoot = config.sources.getOrDefault(normalizeSource(source), config.sources.get("normal_chest"));
        if (sourceLoot == null) {
            return false;
        }
        // Floor 15 adds 15/30 * 0.06 = 0.03, so a gold chest at 0.125 becomes 0.155. Rings then
        // add up to 0.12, and the total is clamped to 0.95.
        double oldChance = sourceLoot.equipment_chance + floorQuality(floor) * 0.06D;
        double chance = Mth.clamp(oldChance + lootBonusChance(player), 0.0D, 0.95D);
        if (player != null && chance > oldChance) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Ring of Wealth loot bonus: {}", chance - oldChance);
            GrandiaDungeons.LOGGER.debug("[Grandia] Luck ring modified loot: source={}, bonus={}", normalizeSource(source), chance - oldChance);
        }
        boolean dropped = random.nextDouble() <= chance;
        GrandiaDungeons.LOGGER.debug("[Grandia] Equipment loot roll: floor={}, source={}, chance={}, dropped={}", floor, normalizeSource(source), chance, dropped);
        // On a miss the special and grimoire rolls still run, just as they do after a hit and
        // after an empty pick.
        if (!dropped) {
            maybeDropSpecialGrandiaLoot(level, pos, player, source, random);
            maybeDropClassGrimoire(level, pos, player, floor, source, random);
            return false;
        }
        // The source's tier bonus becomes the quality that raises tier and upgrade range.
        ItemStack stack = createEquipmentLoot(floor, sourceLoot.tier_bonus, random);
        if (stack.isEmpty()) {
            maybeDropSpecialGrandiaLoot(level, pos, player, source, random);
            maybeDropClassGrimoire(level, pos, player, floor, source, random);
            return false;
        }
        // Only equipment gets the identification, curse and bonus-upgrade rolls. They run after
        // prepareGrandiaLoot has stamped the stack identified and clean.
        applyIdentificationRoll(stack, normalizeSource(source), random);
        drop(level, pos, player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] Dropped equipment: item={}, floor={}, required_strength={}, upgrade={}", itemId(stack), floor, requiredStrength(stack).orElse(0), upgradeLevel(stack));
        maybeDropSpecialGrandiaLoot(level, pos, player, source, random);
        maybeDropClassGrimoire(level, pos, player, floor, source, random);
        return true;
    }

    /**
     * Stamps a fresh equipment stack with every strength, upgrade, identification and curse key in
     * its identified, uncursed state, and returns the same mutated stack. Starter items are not
     * marked as loot and ignore the requirement. Wands get full charges, staffs record their
     * attribute level, and every prepared stack becomes unbreakable. An empty stack comes back
     * untouched.
     */
    public static ItemStack prepareGrandiaLoot(ItemStack stack, String type, int requiredStrength, int upgradeLevel, boolean starter) {
        if (stack.isEmpty()) {
            return stack;
        }
        // Each upgrade level lowers the strength requirement, never below 10.
        int upgrade = Mth.clamp(upgradeLevel, 0, MAX_UPGRADE_LEVEL);
        // Required 14 at upgrade 3 gives base 14 and effective 11. Required 8 at upgrade 5 gives
        // base 10 and effective 10.
        int baseRequired = Math.max(10, requiredStrength);
        int effectiveRequired = Math.max(10, baseRequired - upgrade);
        putBoolean(stack, "grandia_loot_item", !starter);
        putString(stack, "grandia_equipment_type", type);
        putInt(stack, "grandia_required_strength", effectiveRequired);
        putInt(stack, "grandia_base_required_strength", baseRequired);
        putInt(stack, "grandia_effective_required_strength", effectiveRequired);
        putInt(stack, "grandia_upgrade_level", upgrade);
        putInt(stack, "grandia_actual_upgrade_level", upgrade);
        putInt(stack, "grandia_display_upgrade_level", upgrade);
        putInt(stack, "grandia_identify_progress", 0);
        putInt(stack, "grandia_identify_required", identifyRequired(type));
        putString(stack, "grandia_equipment_kind", type);
        putBoolean(stack, "grandia_unidentified", false);
        putBoolean(stack, "grandia_identified", true);
        putBoolean(stack, "grandia_cursed", false);
        putBoolean(stack, "grandia_curse_revealed", false);
        putString(stack, "grandia_curse_type", "");
        if (starter) {
            putBoolean(stack, "grandia_starter_item", true);
            putBoolean(stack, "grandia_ignore_strength_requirement", true);
        }
        // Either the passed type or the stack's own type can mark it as a wand.
        if ("wand".equals(type) || isWandStack(stack)) {
            putInt(stack, "grandia_wand_max_charges", maxWandCharges(stack));
            putInt(stack, "grandia_wand_charges", maxWandCharges(stack));
            if (stack.is(GrandiaItems.MAGE_STARTER_STAFF.get())) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Wand texture mapped: wand_09 -> mage_starter_staff");
                GrandiaDungeons.LOGGER.debug("[Grandia] Mage starter staff selected texture: wand_09");
                GrandiaDungeons.LOGGER.debug("[Grandia] Mage starter staff initialized: damage={}, charges={}/{}", 4, maxWandCharges(stack), maxWandCharges(stack));
                GrandiaDungeons.LOGGER.debug("[Grandia] Mage starter staff uses magic missile effect");
            }
        }
        applyStaffUpgradeAttributes(stack);
        markUnbreakable(stack);
        return stack;
    }

    /**
     * Starter gear always needs strength 10 and starts at level 0. A type that is neither a weapon
     * type nor armor becomes the generic weapon type.
     */
    private static ItemStack prepareStarterLoot(ItemStack stack, String type) {
        String resolvedType = type == null || type.isBlank() ? typeFor(stack) : type;
        if (!isWeaponType(resolvedType) && !isArmorType(resolvedType)) {
            resolvedType = "weapon";
        }
        return prepareGrandiaLoot(stack, resolvedType, 10, 0, true);
    }

    /**
     * Mages always get the mage starter staff item. Paladins get the greatsword id or an iron
     * sword, warriors the tachi or a wooden sword. Other classes get the best dumped weapon
     * matching their name hints, with a vanilla fallback.
     */
    private static ItemStack starterWeapon(GrandiaClass grandiaClass) {
        return switch (grandiaClass) {
            case WARRIOR -> warriorStarterWeapon();
            case PALADIN -> exactStarterWeapon("epicfight:iron_greatsword", "minecraft:iron_sword");
            case HUNTER -> starterItem(List.of("simplyswords", "minecraft"), List.of("bow"), "minecraft:bow");
            case ASSASSIN, SUMMONER -> starterItem(List.of("simplyswords", "cataclysm", "born_in_chaos_v1", "mcb", "arphex"), DAGGER_HINTS, "minecraft:wooden_sword");
            case MAGE -> new ItemStack(GrandiaItems.MAGE_STARTER_STAFF.get());
            case NECROMANCER -> starterItem(List.of("born_in_chaos_v1", "mcb", "arphex", "cataclysm", "simplyswords"), List.of("bonescaller_staff", "bone_staff", "bone", "staff", "wand", "scepter", "sceptre"), "minecraft:stick");
        };
    }

    /**
     * Uses the first id when it parses and is registered, otherwise the fallback, otherwise EMPTY.
     * No weapon or whitelist check is made.
     */
    private static ItemStack exactStarterWeapon(String idText, String fallbackId) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id != null) {
            var item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isPresent()) {
                return new ItemStack(item.get());
            }
        }
        ResourceLocation fallback = ResourceLocation.tryParse(fallbackId);
        return fallback == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(fallback).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Type stamped on the starter weapon. Warriors fall through to the generic weapon type.
     */
    private static String starterWeaponType(GrandiaClass grandiaClass) {
        return switch (grandiaClass) {
            case HUNTER -> "bow";
            case ASSASSIN, SUMMONER -> "dagger";
            case NECROMANCER, MAGE -> "staff";
            case PALADIN -> "longsword";
            default -> "weapon";
        };
    }

    /**
     * Uses the tachi id found in the dump when it is registered and inspectItem classes it as a
     * non-armor weapon. Otherwise it logs a warning and falls back to a wooden sword, or EMPTY if
     * even that cannot be found.
     */
    private static ItemStack warriorStarterWeapon() {
        String idText = warriorStarterTachiId();
        ResourceLocation id = ResourceLocation.tryParse(idText);
        var item = id == null ? java.util.Optional.<net.minecraft.world.item.Item>empty() : BuiltInRegistries.ITEM.getOptional(id);
        if (item.isPresent() && isValidWarriorStarterWeapon(idText, item.get())) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Warrior starter weapon selected: {}", idText);
            return new ItemStack(item.get());
        }
        GrandiaDungeons.LOGGER.warn("[Grandia] Warrior starter weapon iron_tachi missing, using fallback");
        ResourceLocation fallback = ResourceLocation.tryParse("minecraft:wooden_sword");
        if (fallback == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(fallback).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Prefers the exact id in the dump, then the first dumped id containing iron_tachi in sorted
     * order, and finally the exact id even when it is absent; the caller checks the registry.
     */
    private static String warriorStarterTachiId() {
        List<EquipmentInfo> equipment = readDumpEquipment();
        for (EquipmentInfo info : equipment) {
            if (info != null && "epicfight:iron_tachi".equals(info.id)) {
                return info.id;
            }
        }
        for (EquipmentInfo info : equipment) {
            if (info != null && info.id != null && info.id.toLowerCase(Locale.ROOT).contains("iron_tachi")) {
                return info.id;
            }
        }
        return "epicfight:iron_tachi";
    }

    /**
     * Rejects air, then requires inspectItem to class the item as a non-armor weapon whose
     * category is a weapon type. The whitelist is not consulted here.
     */
    private static boolean isValidWarriorStarterWeapon(String idText, net.minecraft.world.item.Item item) {
        if (item == Items.AIR) {
            return false;
        }
        EquipmentInfo info = inspectItem(idText, item);
        if (info == null || !info.is_weapon || info.is_armor) {
            return false;
        }
        return isWeaponType(lootCategory(info));
    }

    /**
     * Each piece is prepared as starter gear and dyed near-black before being given.
     */
    private static void giveStarterArmorPiece(ServerPlayer player, net.minecraft.world.item.Item item) {
        ItemStack armor = prepareStarterLoot(new ItemStack(item), "armor");
        dyeLeatherBlack(armor);
        giveOrDrop(player, armor);
    }

    /**
     * Builds the strength data that applies to a stack. A stack with a requirement tag gets an
     * entry made wholly from its tags, with tier and floors recomputed. Otherwise the config entry
     * for its id is copied and, if the stack is upgraded, its requirement is lowered by the level
     * but not below 10: base 15 at upgrade 3 gives 12. Untagged items absent from the config give
     * empty.
     */
    public static Optional<StrengthEntry> strengthEntry(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        Optional<Integer> nbtRequired = requiredStrength(stack);
        if (nbtRequired.isPresent()) {
            StrengthEntry entry = new StrengthEntry();
            entry.type = typeFor(stack);
            entry.required_strength = nbtRequired.get();
            entry.base_required_strength = baseRequiredStrength(stack).orElse(entry.required_strength);
            entry.tier = tierForRequired(entry.required_strength);
            entry.min_floor = minFloorForRequired(entry.required_strength);
            // Five floors starting at min_floor, capped at MAX_FLOOR.
            entry.max_floor = Math.min(GrandiaPlayerData.MAX_FLOOR, entry.min_floor + 4);
            entry.loot_enabled = true;
            return Optional.of(entry);
        }

        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        if (entry == null) {
            return Optional.empty();
        }

        // The entry is copied so that the upgrade reduction never changes the cached config entry.
        StrengthEntry effective = copyEntry(entry);
        int upgrade = upgradeLevel(stack);
        if (upgrade > 0) {
            int base = effective.base_required_strength > 0 ? effective.base_required_strength : effective.required_strength;
            effective.base_required_strength = base;
            effective.required_strength = Math.max(10, base - upgrade);
        }
        return Optional.of(effective);
    }

    /**
     * Prefers the effective key, then the plain requirement key; negative values read as 0.
     * Returns empty when the stack has neither key, even if the config lists its item.
     */
    public static Optional<Integer> requiredStrength(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag tag = customTag(stack);
        if (tag.contains("grandia_effective_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_effective_required_strength")));
        }
        if (tag.contains("grandia_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_required_strength")));
        }
        return Optional.empty();
    }

    /**
     * Unlike requiredStrength, this falls back to the config entry, where a positive base wins
     * over the plain requirement.
     */
    public static Optional<Integer> baseRequiredStrength(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag tag = customTag(stack);
        if (tag.contains("grandia_base_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_base_required_strength")));
        }
        if (tag.contains("grandia_required_strength")) {
            return Optional.of(Math.max(0, tag.getInt("grandia_required_strength")));
        }

        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        if (entry != null) {
            return Optional.of(entry.base_required_strength > 0 ? entry.base_required_strength : entry.required_strength);
        }
        return Optional.empty();
    }

    /**
     * The actual level is authoritative; the plain key is read only when the actual key is absent.
     * Both clamp to 0..50, and a missing key reads as 0.
     */
    public static int upgradeLevel(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        CompoundTag tag = customTag(stack);
        if (tag.contains("grandia_actual_upgrade_level")) {
            return Mth.clamp(tag.getInt("grandia_actual_upgrade_level"), 0, MAX_UPGRADE_LEVEL);
        }
        return Mth.clamp(tag.getInt("grandia_upgrade_level"), 0, MAX_UPGRADE_LEVEL);
    }

    /**
     * Hidden items always show 0. Visible ones show the display key, or the true level when that
     * key is absent.
     */
    public static int displayUpgradeLevel(ItemStack stack) {
        if (stack.isEmpty() || isUnidentified(stack)) {
            return 0;
        }
        CompoundTag tag = customTag(stack);
        if (tag.contains("grandia_display_upgrade_level")) {
            return Mth.clamp(tag.getInt("grandia_display_upgrade_level"), 0, MAX_UPGRADE_LEVEL);
        }
        return upgradeLevel(stack);
    }

    public static boolean isUnidentified(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_unidentified");
    }

    /**
     * Returns null when the stack is visible or the group is blank. Otherwise it returns the
     * translation unidentified_ followed by the group name.
     */
    public static Component hiddenDisplayName(ItemStack stack, String group) {
        if (stack.isEmpty() || group == null || group.isBlank()) {
            return null;
        }
        CompoundTag tag = customTag(stack);
        if (!tag.getBoolean("grandia_unidentified") && !tag.getBoolean("grandia_unidentified_consumable")) {
            return null;
        }
        return Component.translatable("item.grandia_dungeons.unidentified_" + group);
    }

    public static boolean isCursed(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_cursed");
    }

    /**
     * Treats this class's curse flag and the vanilla binding curse enchantment alike. Every lock
     * check goes through here.
     */
    public static boolean hasSupportedCurseMarker(ItemStack stack) {
        return isCursed(stack) || hasVanillaBindingCurse(stack);
    }

    public static boolean isCurseRevealed(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_curse_revealed");
    }

    /**
     * Starter items count too, even though their loot flag is false, so starter armor also skips
     * durability loss in onArmorHurt.
     */
    public static boolean isGrandiaLoot(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = customTag(stack);
        return tag.getBoolean("grandia_loot_item") || tag.getBoolean("grandia_starter_item");
    }

    /**
     * The registry path is the fallback type, so an untagged item counts as a ring when its id
     * path is in RING_TYPES.
     */
    public static boolean isRingStack(ItemStack stack) {
        return !stack.isEmpty() && GrandiaItems.RING_TYPES.contains(actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    /**
     * Uses isWandType, which also accepts mage_starter_staff, so the starter staff counts as a
     * wand as well as a staff.
     */
    public static boolean isWandStack(ItemStack stack) {
        return !stack.isEmpty() && isWandType(actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    /**
     * Any one signal is enough: the mage starter staff item or type, a staff type or kind tag, an
     * absorbed ability, or loot whose path names a staff, scepter or sceptre.
     */
    public static boolean isStaffStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        CompoundTag tag = customTag(stack);
        String equipmentType = tag.getString("grandia_equipment_type").toLowerCase(Locale.ROOT);
        String equipmentKind = tag.getString("grandia_equipment_kind").toLowerCase(Locale.ROOT);
        String actual = actualTypeOr(stack, itemPath);
        return stack.is(GrandiaItems.MAGE_STARTER_STAFF.get())
                || "mage_starter_staff".equals(actual)
                || "staff".equals(equipmentType)
                || "staff".equals(equipmentKind)
                || !tag.getString("grandia_staff_absorbed_ability").isBlank()
                || (isGrandiaLoot(stack) && (itemPath.contains("staff") || itemPath.contains("scepter") || itemPath.contains("sceptre")));
    }

    /**
     * Resolution order: the stored equipment type (lowercased), then a ring, wand, artifact or
     * grimoire group of the id path, then a wand path, a grimoire stack, the config entry's type,
     * and finally inspectItem's classification. Returns '' when none of these applies.
     */
    public static String typeFor(ItemStack stack) {
        if (stack.isEmpty()) return "";
        String embedded = customTag(stack).getString("grandia_equipment_type");
        if (!embedded.isBlank()) return embedded.toLowerCase(Locale.ROOT);
        String groupType = GrandiaItems.groupForType(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        if (Objects.equals(groupType, "ring") || Objects.equals(groupType, "wand")
                || Objects.equals(groupType, "artifact") || Objects.equals(groupType, "grimoire")) return groupType;
        if (isWandType(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())) return "wand";
        if (GrandiaGrimoireSummons.isGrimoireStack(stack)) return "grimoire";
        StrengthEntry entry = strengthConfig().items.get(itemId(stack));
        if (entry != null && entry.type != null) return entry.type.toLowerCase(Locale.ROOT);
        EquipmentInfo info = inspectItem(itemId(stack), stack.getItem());
        if (info != null && info.is_weapon) return classifyEquipmentType(info);
        if (info != null && info.is_armor) return "armor";
        return "";
    }

    public static boolean isWandOrStaffStack(ItemStack stack) {
        return isWandStack(stack) || isStaffStack(stack);
    }

    /**
     * The mage starter staff's ability is its absorbed type, possibly blank; other wands use their
     * own actual type. Absorption rewrites a staff's actual type to the ability, so after that
     * this returns the same value either way.
     */
    public static String wandAbilityId(ItemStack stack) {
        if (!isWandStack(stack)) return "";
        String basePath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String actual = actualTypeOr(stack, basePath);
        return "mage_starter_staff".equals(actual)
                ? customTag(stack).getString("grandia_staff_absorbed_ability")
                : actual;
    }

    public static String staffAbsorbedAbility(ItemStack stack) {
        return stack.isEmpty() ? "" : customTag(stack).getString("grandia_staff_absorbed_ability");
    }

    /**
     * Staffs, the mage starter staff included, can take abilities but never give them away.
     */
    public static boolean isTransferableWandStack(ItemStack stack) {
        return isWandStack(stack) && !isStaffStack(stack);
    }

    /**
     * Raises a wand or staff one level and keeps its current charges, capped at the new max.
     * setUpgradeLevel refills wands, so the count read before the upgrade is written back
     * afterwards. Returns false at max level or when setUpgradeLevel rejects the stack's type.
     */
    public static boolean upgradeWandOrStaff(ItemStack stack) {
        if (!isWandOrStaffStack(stack) || upgradeLevel(stack) >= MAX_UPGRADE_LEVEL) {
            return false;
        }
        int oldCharges = wandCharges(stack);
        if (!setUpgradeLevel(stack, upgradeLevel(stack) + 1)) return false;
        if (isWandStack(stack)) {
            putInt(stack, "grandia_wand_max_charges", maxWandCharges(stack));
            putInt(stack, "grandia_wand_charges", Mth.clamp(oldCharges, 0, maxWandCharges(stack)));
        }
        applyStaffUpgradeAttributes(stack);
        return true;
    }

    /**
     * Records the level that the staff attributes were computed at; staffUpgradeAttributesCurrent
     * compares it with the live level.
     */
    public static void applyStaffUpgradeAttributes(ItemStack stack) {
        if (!isStaffStack(stack)) return;
        putInt(stack, "grandia_staff_attributes_upgrade_level", upgradeLevel(stack));
    }

    public static boolean staffUpgradeAttributesCurrent(ItemStack stack) {
        return !isStaffStack(stack)
                || customTag(stack).getInt("grandia_staff_attributes_upgrade_level") == upgradeLevel(stack);
    }

    /**
     * Moves one wand's ability into a staff that has none. The staff takes the ability as its
     * actual type, its charges are capped at the new max, and one wand is consumed. Wrong item
     * kinds, the same stack or a blank ability fail silently. A staff that already has an ability
     * shows a message instead.
     */
    public static boolean absorbWandAbilityIntoStaff(ServerPlayer player, ItemStack staff, ItemStack wand) {
        if (!isStaffStack(staff) || !isTransferableWandStack(wand) || staff == wand) return false;
        String existing = staffAbsorbedAbility(staff);
        if (!existing.isBlank()) {
            player.displayClientMessage(
                    Component.translatable("message.grandia_dungeons.staff_already_has_ability"),
                    true);
            return false;
        }
        String ability = wandAbilityId(wand);
        if (ability.isBlank() || "mage_starter_staff".equals(ability)) return false;
        putString(staff, "grandia_staff_absorbed_ability", ability);
        putString(staff, "grandia_actual_type", ability);
        putInt(staff, "grandia_wand_max_charges", maxWandCharges(staff));
        // wandCharges reads a missing charges tag as full, so a staff without a charges key starts
        // full.
        putInt(staff, "grandia_wand_charges", Math.min(wandCharges(staff), maxWandCharges(staff)));
        applyStaffUpgradeAttributes(staff);
        wand.shrink(1);
        player.getInventory().setChanged();
        player.displayClientMessage(
                Component.translatable("message.grandia_dungeons.staff_absorbed_wand",
                        Component.translatable("item.grandia_dungeons." + ability)),
                true);
        return true;
    }

    public static boolean isArtifactStack(ItemStack stack) {
        return !stack.isEmpty()
                && GrandiaItems.ARTIFACT_TYPES.contains(actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    public static boolean isGrimoireStack(ItemStack stack) {
        return GrandiaGrimoireSummons.isGrimoireStack(stack);
    }

    public static boolean isCursedEquippedLocked(ItemStack stack) {
        return isCursedEquipmentItem(stack);
    }

    public static boolean isHotbarLockedCombatItem(ItemStack stack) {
        return isCursedCombatItem(stack);
    }

    /**
     * Combat items are weapon, wand or grimoire types that are not armor, rings, artifacts or
     * utility items. A curse marker locks them to the hotbar and offhand.
     */
    public static boolean isCursedCombatItem(ItemStack stack) {
        return !stack.isEmpty() && hasSupportedCurseMarker(stack) && isCombatItem(stack);
    }

    /**
     * Any armor item with a curse marker counts, as do cursed rings and artifacts. These cannot be
     * moved out of an equipment slot.
     */
    public static boolean isCursedEquipmentItem(ItemStack stack) {
        if (stack.isEmpty() || !hasSupportedCurseMarker(stack)) return false;
        if (stack.getItem() instanceof ArmorItem) return true;
        return isRingStack(stack) || isArtifactStack(stack);
    }

    public static boolean isEquippedSlot(Slot slot) {
        return slot != null && slot.container instanceof PlayerEquipmentContainer;
    }

    /**
     * The caller decides whether the source slot is an equipped slot or a hotbar slot. player and
     * clickType are not consulted.
     */
    public static boolean canMoveFromSlot(
            Player player,
            boolean sourceEquippedSlot,
            boolean sourceHotbarSlot,
            ItemStack stack,
            ClickType clickType) {
        if (stack.isEmpty()) return true;
        if (sourceEquippedSlot && isCursedEquipmentItem(stack)) return false;
        if (sourceHotbarSlot && isCursedCombatItem(stack)) return false;
        return true;
    }

    /**
     * Only the player's own Inventory triggers the hotbar rule. It uses the slot's container
     * index, 0..8 or 40, not the menu slot number.
     */
    public static boolean canMoveFromSlot(Player player, Slot slot, ItemStack stack, ClickType clickType) {
        if (slot == null || stack.isEmpty()) return true;
        if (isEquippedSlot(slot) && isCursedEquipmentItem(stack)) return false;
        if (slot.container instanceof Inventory && isPlayerCombatCarrySlot(slot.getSlotIndex())
                && isCursedCombatItem(stack)) return false;
        return true;
    }

    /**
     * Hotbar slots are indexes 0 through 8.
     */
    public static boolean isPlayerHotbarSlot(int slotIndex) {
        return slotIndex >= 0 && slotIndex < 9;
    }

    // Hotbar slots plus the offhand slot (40).
    public static boolean isPlayerCombatCarrySlot(int slotIndex) {
        return isPlayerHotbarSlot(slotIndex) || slotIndex == 40;
    }

    /**
     * On the server, trying to move locked cursed equipment also reveals its curse; on the client
     * only the message appears.
     */
    public static void showCursedEquipmentLocked(Player player, ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer) {
            revealCurse(serverPlayer, stack);
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.cursed_equipment_locked"), true);
    }

    public static void showHotbarItemLocked(Player player) {
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.cursed_combat_locked"), true);
    }

    public static void showCursedCombatLocked(Player player, ItemStack stack) {
        if (player instanceof ServerPlayer serverPlayer) {
            revealCurse(serverPlayer, stack);
        }
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.cursed_combat_locked"), true);
    }

    /**
     * Only a non-null player is required. The lock does not depend on who owns the item.
     */
    public static boolean isHotbarLockedForPlayer(Player player, ItemStack stack) {
        return player != null && isCursedCombatItem(stack);
    }

    /**
     * Reveals curses on the held and worn items and applies the weapon penalties. Each worn armor
     * piece short of strength adds slowness, plus mining fatigue when it is 4 or more short, and a
     * heavy curse on armor also slows. At the end the attack-speed penalty is removed only when
     * neither the armor nor the weapon needs it.
     */
    public static void applyHeldEquipmentPenalties(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        revealCurse(player, held);
        applyWeaponEffects(player, held);

        int strength = GrandiaPlayerData.getStrength(player.getUUID());
        boolean armorPenalty = false;
        for (ItemStack stack : player.getArmorSlots()) {
            revealCurse(player, stack);
            if (isCursed(stack) && Objects.equals(customTag(stack).getString("grandia_curse_type"), "heavy")) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
            }
            Optional<StrengthEntry> entry = strengthEntry(stack);
            if (entry.isEmpty()) continue;
            String type = normalizedType(entry.get());
            if (!isArmorType(type)) continue;
            if (ignoresStrengthRequirement(stack)) continue;
            // Required 15 with strength 12 gives deficit 3 and slowness only. At strength 11 the
            // deficit is 4 and mining fatigue is added.
            int deficit = entry.get().required_strength - strength;
            if (deficit <= 0) continue;
            armorPenalty = true;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
            if (deficit >= 4) {
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 70, 0, true, false, true));
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Applied strength penalty: item={}, required={}, current={}", itemId(stack), entry.get().required_strength, strength);
        }
        if (!armorPenalty && !weaponNeedsAttackSpeedPenalty(player, held)) {
            removeAttackSpeedPenalty(player);
        }
    }

    /**
     * Bags get only their bag line. Other stacks without strength data, an upgrade or a Grandia
     * marker are left alone, and so is everything when show_tooltips is off.
     * appendConsumableTooltip then claims typed Grandia items. Equipment shows either a
     * hidden-item block or: requirement, fighting style, upgrade with its reduction and bonus,
     * starter note, charges, revealed curse and a penalty warning.
     */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (appendBagTooltip(event, stack)) return;
        Optional<StrengthEntry> entry = strengthEntry(stack);
        int upgrade = displayUpgradeLevel(stack);
        if (entry.isEmpty()
                && upgrade <= 0
                && !isGrandiaLoot(stack)
                && !hasGrandiaConsumableData(stack)
                && !isStackableGrandiaConsumable(stack)
                && !isRingStack(stack)
                && !isWandStack(stack)
                && !isArtifactStack(stack)
                && !isGrimoireStack(stack)) return;
        if (!strengthConfig().show_tooltips) return;
        if (appendConsumableTooltip(event, stack)) return;
        // required and baseRequired come from the strength entry when one exists. For example, an
        // item with base 15 at upgrade 3 shows a requirement of 12 and a reduction of 3.
        int required = entry.map(value -> value.required_strength).orElseGet(() -> requiredStrength(stack).orElse(0));
        String type = entry.map(GrandiaEquipment::normalizedType).orElseGet(() -> typeFor(stack));
        int baseRequired = baseRequiredStrength(stack)
                .orElseGet(() -> entry.map(value -> value.base_required_strength > 0 ? value.base_required_strength : value.required_strength)
                .orElse(required));
        // Hidden items show only an unknown requirement and an unknown upgrade. A curse is listed
        // only once it has been revealed.
        if (isUnidentified(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.unidentified_item").withStyle(ChatFormatting.DARK_PURPLE));
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.required_strength_unknown").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.upgrade_unknown").withStyle(ChatFormatting.AQUA));
            if (isCursed(stack) && isCurseRevealed(stack)) {
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.cursed").withStyle(ChatFormatting.RED));
            }
            return;
        }
        if (required > 0) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.required_strength", required).withStyle(ChatFormatting.GRAY));
        }
        if (isWeaponType(type)) {
            GrandiaEpicFightCompat.fightingStyle(itemId(stack)).ifPresent(style -> {
                String key = GrandiaEpicFightCompat.styleTranslationKey(style);
                Component label = key.isBlank() ? Component.literal(style) : Component.translatable(key);
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.fighting_style", label)
                        .withStyle(ChatFormatting.DARK_GREEN));
            });
        }
        if (upgrade > 0) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.upgrade", upgrade).withStyle(ChatFormatting.AQUA));
            int reduced = Math.max(0, baseRequired - required);
            if (reduced > 0) {
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.requirement_reduced", reduced).withStyle(ChatFormatting.GREEN));
            }
            if (isWeaponType(type)) {
                // Prints the attack-speed fraction. Upgrade 5 shows 0.10, the same 0.02 per level
                // that onItemAttributes adds.
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.weapon_upgrade_bonus", upgrade, String.format(Locale.ROOT, "%.2f", upgrade * 0.02D)).withStyle(ChatFormatting.DARK_AQUA));
            } else if (isArmorType(type)) {
                // Shows four per level, the same 0.04 per level that armorUpgradeReduction uses
                // before its 60% cap.
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.armor_upgrade_bonus", Math.round(upgrade * 4.0D)).withStyle(ChatFormatting.DARK_AQUA));
            }
        }
        if (isGrandiaLoot(stack) && customTag(stack).getBoolean("grandia_starter_item")) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.starter_item").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (isWandStack(stack)) {
            int max = maxWandCharges(event.getEntity(), stack);
            int charges = wandCharges(event.getEntity(), stack);
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.wand_charges", charges, max).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (isCursed(stack) && isCurseRevealed(stack)) {
            String curseType = customTag(stack).getString("grandia_curse_type");
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.cursed_type", curseType).withStyle(ChatFormatting.RED));
        }
        // The tooltip's entity can be null; then no penalty line is added.
        int strength = event.getEntity() == null ? 0 : GrandiaPlayerData.getStrength(event.getEntity().getUUID());
        if (event.getEntity() != null && required > strength && !ignoresStrengthRequirement(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.penalty").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Returns true for the six bag items after adding their single line, which ends onTooltip for
     * them.
     */
    private static boolean appendBagTooltip(ItemTooltipEvent event, ItemStack stack) {
        if (stack.isEmpty()) return false;
        String key = null;
        if (stack.is(GrandiaItems.SEED_BAG.get())) {
            key = "seed";
        } else if (stack.is(GrandiaItems.WAND_BAG.get())) {
            key = "wand";
        } else if (stack.is(GrandiaItems.RING_ARTIFACT_BAG.get())) {
            key = "trinket";
        } else if (stack.is(GrandiaItems.ARMOR_WEAPON_BAG.get())) {
            key = "equipment";
        } else if (stack.is(GrandiaItems.SCROLL_BAG.get())) {
            key = "scroll";
        } else if (stack.is(GrandiaItems.POTION_BAG.get())) {
            key = "potion";
        }
        if (key == null) return false;
        event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.bag." + key).withStyle(ChatFormatting.GRAY));
        return true;
    }

    /**
     * Handles a secondary click of an upgrade scroll onto an item in a menu. Both stacks are
     * normalized first, which can rewrite their data even when no upgrade follows. Creative
     * players keep the scroll. Cancelling the event stops the default stacking interaction.
     */
    @SubscribeEvent
    public static void onScrollStacked(ItemStackedOnOtherEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || event.getClickAction() != ClickAction.SECONDARY) return;
        ItemStack scroll = event.getCarriedItem();
        ItemStack target = event.getStackedOnItem();
        normalizeStackableConsumable(player, scroll);
        normalizeStackableConsumable(player, target);
        if (!scroll.is(GrandiaItems.SCROLL_OF_UPGRADE.get()) || target.isEmpty()) return;
        if (!upgradeWithScroll(player, target)) return;
        if (!player.getAbilities().instabuild) {
            scroll.shrink(1);
            // The shrunk stack is written back through the slot access so the change reaches the
            // carried cursor stack.
            event.getCarriedSlotAccess().set(scroll);
        }
        event.setCanceled(true);
    }

    /**
     * Cancels tossing a cursed combat item that the last tick's snapshot saw in the hotbar or
     * offhand, puts it back and reveals its curse. The snapshot is used because the tossed stack
     * is no longer in its slot.
     */
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (isCursedCombatItem(stack) && wasCombatCarryLockedLastTick(player, stack)) {
            event.setCanceled(true);
            restoreTossedHotbarItem(player, stack);
            showCursedCombatLocked(player, stack);
        }
    }

    /**
     * On closing any menu, a locked cursed combat item found anywhere other than the player's own
     * hotbar or offhand is moved back to the hotbar.
     */
    @SubscribeEvent
    public static void onPlayerContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (Slot slot : event.getContainer().slots) {
            ItemStack stack = slot.getItem();
            if (isCursedCombatItem(stack)
                    && wasCombatCarryLockedLastTick(player, stack)
                    && (slot.container != player.getInventory() || !isPlayerCombatCarrySlot(slot.getSlotIndex()))) {
                returnHotbarLockedStack(player, slot, stack);
            }
        }
    }

    /**
     * Compares item and components, so stack counts do not matter; any matching entry in the
     * snapshot counts.
     */
    private static boolean wasCombatCarryLockedLastTick(ServerPlayer player, ItemStack stack) {
        List<ItemStack> locked = LAST_COMBAT_CARRY_LOCKS.getOrDefault(player.getUUID(), List.of());
        for (ItemStack previous : locked) {
            if (ItemStack.isSameItemSameComponents(previous, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the tossed copy back: into the selected hotbar slot when it is empty, merged there when
     * equal with room to spare, otherwise anywhere in the inventory, otherwise dropped at the
     * player. The lock snapshot is rebuilt afterwards.
     */
    private static void restoreTossedHotbarItem(ServerPlayer player, ItemStack tossed) {
        ItemStack restore = tossed.copy();
        Inventory inventory = player.getInventory();
        int selected = Mth.clamp(inventory.selected, 0, 8);
        ItemStack current = inventory.getItem(selected);
        if (current.isEmpty()) {
            inventory.setItem(selected, restore);
        } else if (ItemStack.isSameItemSameComponents(current, restore)
                && current.getCount() + restore.getCount() <= current.getMaxStackSize()) {
            current.grow(restore.getCount());
        } else if (!inventory.add(restore)) {
            player.drop(restore, false);
        }
        inventory.setChanged();
        markHotbarLockedCombatItems(player);
    }

    /**
     * Moves the stack to the first empty hotbar slot. When all nine are full, it swaps with the
     * selected slot and leaves the displaced stack in the source slot.
     */
    private static void returnHotbarLockedStack(ServerPlayer player, Slot sourceSlot, ItemStack stack) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < 9; i++) {
            if (!inventory.getItem(i).isEmpty()) continue;
            inventory.setItem(i, stack.copy());
            sourceSlot.set(ItemStack.EMPTY);
            sourceSlot.setChanged();
            inventory.setChanged();
            showHotbarItemLocked(player);
            return;
        }
        int selected = Mth.clamp(inventory.selected, 0, 8);
        ItemStack displaced = inventory.getItem(selected).copy();
        inventory.setItem(selected, stack.copy());
        sourceSlot.set(displaced);
        sourceSlot.setChanged();
        inventory.setChanged();
        showHotbarItemLocked(player);
    }

    /**
     * Starter bows and crossbows, and starter weapons typed bow, always get a fresh arrow as their
     * projectile, so the player's own arrows are not the ones chosen.
     */
    @SubscribeEvent
    public static void onLivingGetProjectile(LivingGetProjectileEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        ItemStack weapon = event.getProjectileWeaponItemStack();
        if (weapon.isEmpty() || !isWeaponType(typeFor(weapon)) || !customTag(weapon).getBoolean("grandia_starter_item")) {
            return;
        }
        if (weapon.getItem() instanceof BowItem || weapon.getItem() instanceof CrossbowItem || Objects.equals(typeFor(weapon), "bow")) {
            event.setProjectileItemStack(new ItemStack(Items.ARROW));
        }
    }

    /**
     * Adjusts damage dealt by a player whose main hand is weapon-typed. Hits on dungeon mobs add
     * identification progress. Arrows add their bow's level * 0.65, and hunters also get level *
     * 0.05, up to 3. The main-hand weapon adds 1 per level unless it is a wand, and its curse
     * applies. Class skill, subclass and ring modifiers follow, and the strength penalty applies
     * last, so it scales every earlier bonus.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack weapon = player.getMainHandItem();
        if (weapon.isEmpty() || !isWeaponType(typeFor(weapon))) {
            return;
        }

        if (event.getEntity().getPersistentData().getBoolean("grandia_dungeon_mob")
                || event.getEntity().getTags().contains("grandia_dungeon_mob")) {
            addIdentificationProgress(player, weapon, 1);
        }

        float amount = event.getAmount();
        // The arrow bonus reads the bow recorded on the arrow, which can differ from the current
        // main-hand item.
        if (event.getSource().getDirectEntity() instanceof AbstractArrow arrow && arrow.getOwner() instanceof ServerPlayer owner) {
            ItemStack bow = arrow.getWeaponItem();
            if (bow != null && !bow.isEmpty()) {
                int arrowUpgrade = upgradeLevel(bow);
                amount += (float) (arrowUpgrade * 0.65D);
            }
            if (GrandiaPlayerData.getGrandiaClass(owner.getUUID()) == GrandiaClass.HUNTER) {
                amount += (float) Math.min(3.0D, GrandiaPlayerData.getLevel(owner.getUUID()) * 0.05D);
            }
        }

        int upgrade = upgradeLevel(weapon);
        if (upgrade > 0 && !isWandStack(weapon)) {
            amount += upgrade;
        }
        if (isCursed(weapon)) {
            String curse = customTag(weapon).getString("grandia_curse_type");
            // weak multiplies by 0.82. hungry lowers hunger by 1 per hit. bloodthirsty costs the
            // attacker 1 magic damage for +1.5. clumsy has a 15% chance of multiplying by 0.35.
            if (Objects.equals(curse, "weak")) {
                amount *= 0.82F;
            } else if (Objects.equals(curse, "hungry")) {
                GrandiaPlayerData.addHunger(player.getUUID(), -1);
            } else if (Objects.equals(curse, "bloodthirsty")) {
                player.hurt(player.damageSources().magic(), 1F);
                amount += 1.5F;
            } else if (Objects.equals(curse, "clumsy") && player.getRandom().nextFloat() < 0.15F) {
                amount *= 0.35F;
            }
        }

        amount = applyClassSkillOutgoingDamage(player, event.getEntity(), event.getSource(), weapon, amount);
        amount = GrandiaSubclassEffects.modifyOutgoingDamage(player, event.getEntity(), event.getSource(), amount);
        amount = applyRingOutgoingDamage(player, event.getSource(), amount);

        Optional<StrengthEntry> entry = strengthEntry(weapon);
        if (entry.isPresent() && !ignoresStrengthRequirement(weapon)) {
            int current = GrandiaPlayerData.getStrength(player.getUUID());
            int missing = entry.get().required_strength - current;
            if (missing > 0) {
                // Missing 3 gives max(0.35, 1 - 0.36) = 0.64. From 6 missing onward the multiplier
                // stays at 0.35.
                amount *= (float) weaponDamageMultiplier(missing);
                GrandiaDungeons.LOGGER.debug(
                    "[Grandia] Applied strength penalty: item={}, required={}, current={}",
                    itemId(weapon),
                    entry.get().required_strength,
                    current
                );
            }
        }

        event.setAmount(Math.max(0F, amount));
    }

    /**
     * Adjusts damage a player takes after vanilla armor. The reduction armor gave is scaled by
     * armorEffectiveness, and upgrade levels cut 4% per level up to 60%. Skills, subclass effects
     * and rings then apply. Each worn armor-typed piece gains identification progress and applies
     * its curse. Zero or negative damage passes through unchanged.
     */
    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        float original = event.getOriginalDamage();
        float currentDamage = event.getNewDamage();
        if (original <= 0F || currentDamage <= 0F) {
            return;
        }
        // Armor worn without enough strength only keeps part of the reduction it gave.
        double armorEffectiveness = armorEffectiveness(player);
        // Original 10 and current 6 give a reduction of 4. At effectiveness 0.7 only 2.8 of it is
        // kept, so damage becomes 7.2.
        float reduced = Math.max(0F, original - currentDamage);
        if (armorEffectiveness < 1.0D && reduced > 0F) {
            currentDamage = (float) (original - reduced * armorEffectiveness);
        }
        double upgradeReduction = armorUpgradeReduction(player);
        if (upgradeReduction > 0.0D) {
            // Two pieces at level 5 give 0.40, so damage is multiplied by 0.60.
            currentDamage *= (float) Math.max(0.35D, 1.0D - upgradeReduction);
        }
        currentDamage = applyClassSkillIncomingDamage(player, event.getSource(), currentDamage);
        currentDamage = GrandiaSubclassEffects.modifyIncomingDamage(player, event.getSource(), currentDamage);
        currentDamage = applyRingIncomingDamage(player, event.getSource(), currentDamage);
        for (ItemStack armor : player.getArmorSlots()) {
            if (!isArmorType(typeFor(armor))) {
                continue;
            }
            addIdentificationProgress(player, armor, 1);
            if (!isCursed(armor)) {
                continue;
            }
            String curse = customTag(armor).getString("grandia_curse_type");
            // fragile adds 12%. pain adds at least 1, or 8% of the original damage if that is
            // more. hunger lowers hunger by 1. Curses on several pieces stack.
            if (Objects.equals(curse, "fragile")) {
                currentDamage *= 1.12F;
            } else if (Objects.equals(curse, "pain")) {
                currentDamage += Math.max(1F, original * 0.08F);
            } else if (Objects.equals(curse, "hunger")) {
                GrandiaPlayerData.addHunger(player.getUUID(), -1);
            }
        }
        event.setNewDamage(Math.max(0F, currentDamage));
    }

    /**
     * Grandia loot and starter armor take no durability damage; other pieces wear as usual.
     */
    @SubscribeEvent
    public static void onArmorHurt(ArmorHurtEvent event) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = event.getArmorItemStack(slot);
            if (isGrandiaLoot(stack)) {
                event.setNewDamage(slot, 0F);
            }
        }
    }

    /**
     * Every tick: artifact effects, and the hotbar lock snapshot that the toss and close handlers
     * read. Every 20 ticks consumables are compacted. Every 100 ticks known types are revealed;
     * penalties, skill effects and ring effects are refreshed; held non-weapon loot and
     * accessories gain identification progress; and inventory wands recharge.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GrandiaArtifactEffects.tick(player);
        markHotbarLockedCombatItems(player);
        if (player.tickCount % 20 == 0) {
            compactStackableConsumables(player);
        }
        if (player.tickCount % 100 != 0) {
            return;
        }
        revealKnownInventoryTypes(player);
        compactStackableConsumables(player);
        applyHeldEquipmentPenalties(player);
        refreshClassSkillEffects(player);
        // Weapons are skipped here; they gain progress from hits and kills instead.
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (isWeaponType(typeFor(stack))) {
                continue;
            }
            if (!isGrandiaLoot(stack)) {
                continue;
            }
            addIdentificationProgress(player, stack, 1);
        }
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < 6; i++) {
            ItemStack stack = accessories.getItem(i);
            revealCurse(player, stack);
            if (!isGrandiaLoot(stack)) {
                continue;
            }
            addIdentificationProgress(player, stack, 1);
        }
        applyGrandiaAccessoryEffects(player);
        GrandiaSubclassEffects.tick(player);
        rechargeInventoryWands(player);
    }

    /**
     * Rebuilds this player's snapshot from copies of the cursed combat items in hotbar slots 0..8
     * and the offhand, and clears any leftover hotbar_locked marker. The copies keep later edits
     * to the live stacks out of the snapshot.
     */
    private static void markHotbarLockedCombatItems(ServerPlayer player) {
        List<ItemStack> locked = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && customTag(stack).getBoolean("grandia_hotbar_locked")) {
                clearHotbarLockMarker(stack);
            }
            if (isCursedCombatItem(stack)) {
                locked.add(stack.copy());
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (!offhand.isEmpty() && customTag(offhand).getBoolean("grandia_hotbar_locked")) {
            clearHotbarLockMarker(offhand);
        }
        if (isCursedCombatItem(offhand)) {
            locked.add(offhand.copy());
        }
        LAST_COMBAT_CARRY_LOCKS.put(player.getUUID(), locked);
    }

    private static void clearHotbarLockMarker(ItemStack stack) {
        putBoolean(stack, "grandia_hotbar_locked", false);
        putString(stack, "grandia_hotbar_lock_owner", "");
    }

    /**
     * Unhides any stack whose type the player has since learned, across the inventory, armor and
     * accessory slots.
     */
    private static void revealKnownInventoryTypes(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            revealKnownType(player, player.getInventory().getItem(slot));
        }
        for (ItemStack stack : player.getArmorSlots()) {
            revealKnownType(player, stack);
        }
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < accessories.getContainerSize(); i++) {
            revealKnownType(player, accessories.getItem(i));
        }
    }

    /**
     * Visible stacks are skipped. A hidden stack with a blank type stays hidden.
     */
    private static void revealKnownType(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()
                || (!customTag(stack).getBoolean("grandia_unidentified")
                    && !customTag(stack).getBoolean("grandia_unidentified_consumable"))) {
            return;
        }
        String type = GrandiaEquipment.actualTypeOr(stack, "");
        String group = groupForStack(stack, type);
        if (!type.isBlank() && GrandiaPlayerData.isItemTypeKnown(player.getUUID(), group, type)) {
            putBoolean(stack, "grandia_unidentified", false);
            putBoolean(stack, "grandia_unidentified_consumable", false);
            putBoolean(stack, "grandia_identified", true);
            normalizeStackableConsumable(player, stack);
        }
    }

    /**
     * Adds attribute modifiers based on stack tags. The mage starter staff gets +3 damage and -2.5
     * attack speed. Any upgraded staff gets +1 damage and +2% total attack speed per level. A
     * stack typed exactly weapon with upgrades gets the same 2% speed per level. All modifiers
     * apply in the main hand only.
     */
    @SubscribeEvent
    public static void onItemAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.is(GrandiaItems.MAGE_STARTER_STAFF.get())) {
            event.addModifier(
                Attributes.ATTACK_DAMAGE,
                new AttributeModifier(MAGE_STARTER_STAFF_ATTACK_DAMAGE_ID, 3.0D, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND
            );
            event.addModifier(
                Attributes.ATTACK_SPEED,
                new AttributeModifier(MAGE_STARTER_STAFF_ATTACK_SPEED_ID, -2.5D, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND
            );
        }
        if (isStaffStack(stack) && upgradeLevel(stack) > 0) {
            event.addModifier(
                Attributes.ATTACK_DAMAGE,
                new AttributeModifier(STAFF_UPGRADE_ATTACK_DAMAGE_ID, upgradeLevel(stack), AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND
            );
            event.addModifier(
                Attributes.ATTACK_SPEED,
                new AttributeModifier(STAFF_UPGRADE_ATTACK_SPEED_ID, upgradeLevel(stack) * 0.02D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
                EquipmentSlotGroup.MAINHAND
            );
        }
        // typeForTaggedOrConfigured skips inspection, so only a stored or configured type of
        // exactly weapon qualifies. bow, dagger and the other weapon types do not.
        if (upgradeLevel(stack) <= 0 || !Objects.equals(typeForTaggedOrConfigured(stack), "weapon")) {
            return;
        }
        double speedBonus = upgradeLevel(stack) * 0.02D;
        event.addModifier(
            Attributes.ATTACK_SPEED,
            new AttributeModifier(UPGRADE_ATTACK_SPEED_ID, speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            EquipmentSlotGroup.MAINHAND
        );
    }

    /**
     * Requests one level above the current one; setUpgradeLevel repeats the same type and max
     * checks.
     */
    private static boolean upgradeStack(ItemStack target) {
        if (target.isEmpty()) {
            return false;
        }
        String type = typeFor(target);
        if (!isWeaponType(type) && !isArmorType(type) && !isGrandiaAccessoryType(type)) {
            return false;
        }
        int current = upgradeLevel(target);
        if (current >= MAX_UPGRADE_LEVEL) {
            return false;
        }
        return setUpgradeLevel(target, current + 1);
    }

    /**
     * Writes a level clamped to 1..50 and the requirement derived from it. The base comes from the
     * tags, else the config entry's base (at least 10), else 10. The effective value is max(10,
     * base - level), so base 16 at level 4 gives 12. The display level stays 0 while hidden.
     * Non-starters are marked as loot, wands are refilled, the staff level is refreshed and the
     * stack is made unbreakable.
     */
    private static boolean setUpgradeLevel(ItemStack target, int level) {
        if (target.isEmpty()) {
            return false;
        }
        String type = typeFor(target);
        if (!isWeaponType(type) && !isArmorType(type) && !isGrandiaAccessoryType(type)) {
            return false;
        }
        // The lower clamp of 1 means this never writes level 0.
        int next = Mth.clamp(level, 1, MAX_UPGRADE_LEVEL);
        boolean starter = customTag(target).getBoolean("grandia_starter_item");
        int baseRequired = baseRequiredStrength(target)
            .orElseGet(() -> strengthConfig().items.containsKey(itemId(target))
                ? Math.max(10, strengthConfig().items.get(itemId(target)).baseRequired())
                : 10);
        int effectiveRequired = Math.max(10, baseRequired - next);
        putBoolean(target, "grandia_loot_item", !starter);
        if (starter) {
            putBoolean(target, "grandia_ignore_strength_requirement", true);
        }
        putInt(target, "grandia_upgrade_level", next);
        putInt(target, "grandia_actual_upgrade_level", next);
        putInt(target, "grandia_display_upgrade_level", isUnidentified(target) ? 0 : next);
        putInt(target, "grandia_base_required_strength", baseRequired);
        putInt(target, "grandia_effective_required_strength", effectiveRequired);
        putInt(target, "grandia_required_strength", effectiveRequired);
        putString(target, "grandia_equipment_type", type);
        if (isWandStack(target)) {
            putInt(target, "grandia_wand_max_charges", maxWandCharges(target));
            putInt(target, "grandia_wand_charges", maxWandCharges(target));
        }
        applyStaffUpgradeAttributes(target);
        markUnbreakable(target);
        return true;
    }

    /**
     * A heavy-cursed held item slows the holder. A weapon short of strength gives weakness,
     * slowness from 3 points missing, and the attack-speed penalty. Otherwise the penalty modifier
     * is removed.
     */
    private static void applyWeaponEffects(ServerPlayer player, ItemStack weapon) {
        if (isCursed(weapon) && Objects.equals(customTag(weapon).getString("grandia_curse_type"), "heavy")) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
        }
        Optional<StrengthEntry> entry = strengthEntry(weapon);
        if (entry.isEmpty() || !isWeaponType(normalizedType(entry.get())) || ignoresStrengthRequirement(weapon)) {
            removeAttackSpeedPenalty(player);
            return;
        }
        int current = GrandiaPlayerData.getStrength(player.getUUID());
        int missing = entry.get().required_strength - current;
        if (missing <= 0) {
            removeAttackSpeedPenalty(player);
            return;
        }
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 70, 0, true, false, true));
        if (missing >= 3) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
        }
        applyAttackSpeedPenalty(player, missing);
        GrandiaDungeons.LOGGER.debug(
            "[Grandia] Applied strength penalty: item={}, required={}, current={}",
            itemId(weapon),
            entry.get().required_strength,
            current
        );
    }

    /**
     * Same condition that applyWeaponEffects uses to keep the penalty in place.
     */
    private static boolean weaponNeedsAttackSpeedPenalty(ServerPlayer player, ItemStack weapon) {
        Optional<StrengthEntry> entry = strengthEntry(weapon);
        return entry.isPresent()
                && isWeaponType(normalizedType(entry.get()))
                && !ignoresStrengthRequirement(weapon)
                && entry.get().required_strength > GrandiaPlayerData.getStrength(player.getUUID());
    }

    /**
     * Missing 2 gives multiplier 0.84, applied as -0.16 ADD_MULTIPLIED_TOTAL. From 7 missing
     * onward the multiplier stays at 0.45.
     */
    private static void applyAttackSpeedPenalty(ServerPlayer player, int missing) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) {
            return;
        }
        double multiplier = weaponAttackSpeedMultiplier(missing);
        attribute.addOrUpdateTransientModifier(new AttributeModifier(
            STRENGTH_ATTACK_SPEED_PENALTY_ID,
            multiplier - 1.0D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    private static void removeAttackSpeedPenalty(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute != null) {
            attribute.removeModifier(STRENGTH_ATTACK_SPEED_PENALTY_ID);
        }
    }

    /**
     * Takes the worst worn piece. Pieces 2 and 4 short give min(0.8, 0.6) = 0.6, and 7 or more
     * short floors at 0.35.
     */
    private static double armorEffectiveness(ServerPlayer player) {
        int current = GrandiaPlayerData.getStrength(player.getUUID());
        double effectiveness = 1.0D;
        for (ItemStack armor : player.getArmorSlots()) {
            Optional<StrengthEntry> entry = strengthEntry(armor);
            if (entry.isEmpty() || !isArmorType(normalizedType(entry.get())) || ignoresStrengthRequirement(armor)) {
                continue;
            }
            int missing = entry.get().required_strength - current;
            if (missing > 0) {
                effectiveness = Math.min(effectiveness, armorMultiplier(missing));
            }
        }
        return effectiveness;
    }

    /**
     * Sums 0.04 per upgrade level over worn armor-typed pieces and caps the total at 0.60.
     */
    private static double armorUpgradeReduction(ServerPlayer player) {
        double reduction = 0.0D;
        for (ItemStack armor : player.getArmorSlots()) {
            if (!isArmorType(typeFor(armor))) {
                continue;
            }
            reduction += upgradeLevel(armor) * 0.04D;
        }
        return Math.min(0.60D, reduction);
    }

    // Floors are grouped into blocks of five; each block has its own budget.
    private static void maybeDropBudgetedConsumable(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random, boolean strengthPotion) {
        // Floors 1..5 are block 1 and floors 6..10 are block 2; floors below 1 count as floor 1.
        int block = Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
        // The target comes from the budget store, given a random candidate of 1..2 potions or 4..7
        // scrolls.
        int target = strengthPotion
                ? GrandiaPlayerData.ensureStrengthPotionBudget(player.getUUID(), block, 1 + random.nextInt(2))
                : GrandiaPlayerData.ensureUpgradeScrollBudget(player.getUUID(), block, 4 + random.nextInt(4));
        int awarded = strengthPotion
                ? GrandiaPlayerData.getStrengthPotionsAwarded(player.getUUID(), block)
                : GrandiaPlayerData.getUpgradeScrollsAwarded(player.getUUID(), block);
        int floorAwarded = strengthPotion ? GrandiaPlayerData.getStrengthPotionsAwardedForFloor(player.getUUID(), floor) : 0;
        // Strength potions are also limited to one per floor.
        if (awarded >= target || (strengthPotion && floorAwarded >= 1)) {
            logBudget(strengthPotion, block, awarded, target);
            return;
        }
        int floorInBlock = ((Math.max(1, floor) - 1) % 5) + 1;
        boolean bossCatchup = floorInBlock == 5 && Objects.equals(normalizeSource(source), "boss");
        // On floor 5 of a block, a boss drops everything still owed, capped at one potion or two
        // upgrade items for that floor.
        int drops = bossCatchup ? (target - awarded) : 0;
        if (strengthPotion) {
            drops = Math.min(drops, Math.max(0, 1 - floorAwarded));
        } else {
            drops = Math.min(drops, Math.max(0, 2 - GrandiaPlayerData.getUpgradeItemsAwardedForFloor(player.getUUID(), floor)));
        }
        if (!bossCatchup) {
            double chance = consumableChance(source, strengthPotion);
            double urgency = floorInBlock / 5.0;
            // Floor 3 of a block with target 6 and 2 awarded: 4 owed minus 2 floors left is 2,
            // which adds 0.36. Urgency then adds 0.6 * 0.08 = 0.048.
            chance += Math.max(0.0, (target - awarded) - Math.max(0, 5 - floorInBlock)) * 0.18;
            chance += urgency * 0.08;
            if (random.nextDouble() <= Math.min(0.82, chance)) {
                drops = 1;
            }
        }
        for (int i = 0; i < drops && awarded < target; i++) {
            // GrandiaLootLimits can veto each upgrade scroll, which ends the loop.
            if (!strengthPotion && !GrandiaLootLimits.canDropUpgrade(player.getUUID(), floor, random)) {
                break;
            }
            String type = strengthPotion ? "potion_of_strength" : "scroll_of_upgrade";
            Item item = GrandiaItems.itemByType(type);
            ItemStack stack = new ItemStack(item == null ? (strengthPotion ? GrandiaItems.STRENGTH_POTION.get() : GrandiaItems.SCROLL_OF_UPGRADE.get()) : item);
            // The item drops hidden unless the player already knows its type.
            prepareTypedLoot(player, stack, type, !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), strengthPotion ? "potion" : "scroll", type));
            drop(level, pos, player, stack);
            awarded++;
            if (strengthPotion) {
                GrandiaPlayerData.addStrengthPotionAwarded(player.getUUID(), block, 1);
                GrandiaPlayerData.addStrengthPotionAwardedForFloor(player.getUUID(), floor, 1);
                floorAwarded++;
            } else {
                GrandiaLootLimits.markUpgradeDropped(player.getUUID(), floor);
            }
        }
        logBudget(strengthPotion, block, awarded, target);
    }

    private static void logBudget(boolean strengthPotion, int block, int awarded, int target) {
        if (strengthPotion) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Strength potion budget: block={}, generated={}/{}", block, awarded, target);
        } else {
            GrandiaDungeons.LOGGER.debug("[Grandia] Upgrade scroll budget: block={}, generated={}/{}", block, awarded, target);
        }
    }

    /**
     * Budgets food, identify and remove-curse items per five-floor block, like the consumables.
     * The caller rolls target on every call, except for food, whose 2..4 target comes from the
     * player UUID hash and the block and so stays the same. A target of 0, which remove_curse
     * rolls half the time, skips the call.
     */
    private static void maybeDropBudgetedResource(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random, String type, int target, List<String> pool) {
        if (target <= 0 || pool.isEmpty()) {
            return;
        }
        int block = Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
        int budgetTarget = "food".equals(type) ? foodBudgetTarget(player, block) : target;
        int awarded = GrandiaPlayerData.getBlockResourceAwarded(player.getUUID(), type, block);
        if (awarded >= budgetTarget) {
            if ("food".equals(type)) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Food drop skipped because block budget is full: block={}", block);
                GrandiaDungeons.LOGGER.debug("[Grandia] Food budget: block={}, generated={}, target={}", block, awarded, budgetTarget);
            } else {
                GrandiaDungeons.LOGGER.debug("[Grandia] Resource budget: block={}, type={}, generated={}, target={}", block, type, awarded, budgetTarget);
            }
            return;
        }
        int floorInBlock = ((Math.max(1, floor) - 1) % 5) + 1;
        String normalizedSource = normalizeSource(source);
        // Catch-up here also accepts a boss chest, unlike the consumable budget.
        boolean bossCatchup = floorInBlock == 5 && (Objects.equals(normalizedSource, "boss") || Objects.equals(normalizedSource, "boss_chest"));
        int drops = 0;
        if (bossCatchup) {
            drops = budgetTarget - awarded;
        } else {
            double chance = "food".equals(type)
                    ? foodChance(normalizedSource, floorInBlock)
                    : 0.10 + floorInBlock * 0.025;
            if (random.nextDouble() <= chance) {
                drops = 1;
            }
        }
        for (int i = 0; i < drops && awarded < budgetTarget; i++) {
            // Food uses randomFoodType's own table; pool is used only for other types.
            String itemType = "food".equals(type) ? randomFoodType(random) : pool.get(random.nextInt(pool.size()));
            Item item = GrandiaItems.itemByType(itemType);
            // Types without a registered item are skipped and do not count toward the budget.
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            prepareTypedLoot(player, stack, itemType, !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), GrandiaItems.groupForType(itemType), itemType));
            drop(level, pos, player, stack);
            GrandiaPlayerData.addBlockResourceAwarded(player.getUUID(), type, block, 1);
            awarded++;
        }
        if ("food".equals(type)) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Food budget: block={}, generated={}, target={}", block, awarded, budgetTarget);
        } else {
            GrandiaDungeons.LOGGER.debug("[Grandia] Resource budget: block={}, type={}, generated={}, target={}", block, type, awarded, budgetTarget);
        }
    }

    /**
     * Only chests and bosses give arrows. Hunters get +0.08 chance, capped at 0.25, and 2..4 extra
     * arrows. Counts cap at 8, or 12 for hunters. Arrows go straight to the player.
     */
    private static void maybeDropArrows(ServerPlayer player, int floor, String source, Random random) {
        if (player == null) {
            return;
        }
        String normalizedSource = normalizeSource(source);
        if (!isChestSource(normalizedSource) && !Objects.equals(normalizedSource, "boss")) {
            return;
        }
        double chance = switch (normalizedSource) {
            case "platinum_chest", "boss_chest" -> 0.12;
            case "gold_chest" -> 0.09;
            case "normal_chest", "treasure_chest" -> 0.05;
            case "boss" -> 0.10;
            default -> 0.03;
        };
        boolean hunter = GrandiaPlayerData.getGrandiaClass(player.getUUID()) == GrandiaClass.HUNTER;
        if (hunter) {
            chance = Math.min(0.25, chance + 0.08);
        }
        if (random.nextDouble() > chance) {
            return;
        }
        int base = switch (normalizedSource) {
            case "platinum_chest", "boss_chest" -> 4;
            case "gold_chest" -> 3;
            case "boss" -> 4;
            default -> 2;
        };
        // Floor 30 gives spread 2 + 2 = 4, so a gold chest yields 3..6 arrows before the cap.
        int spread = 2 + Math.min(3, Math.max(1, floor) / 15);
        int count = base + random.nextInt(Math.max(1, spread));
        if (hunter) {
            count += 2 + random.nextInt(3);
        }
        giveOrDrop(player, new ItemStack(Items.ARROW, Math.min(count, hunter ? 12 : 8)));
    }

    /**
     * Torches drop only from floor 21 on, from chests and bosses, within a per-block target of
     * 5..10 derived from the UUID hash and the block. Outside boss catch-up a hit gives 1..3
     * torches, never more than the budget left.
     */
    private static void maybeDropTemporaryTorches(ServerLevel level, BlockPos pos, ServerPlayer player, int floor, String source, Random random) {
        if (floor < 21 || player == null) {
            return;
        }
        String normalizedSource = normalizeSource(source);
        if (!isChestSource(normalizedSource) && !Objects.equals(normalizedSource, "boss")) {
            return;
        }
        int block = Math.max(1, ((floor - 1) / 5) + 1);
        int target = 5 + Math.floorMod((player.getUUID().hashCode() ^ (block * 67)), 6);
        int awarded = GrandiaPlayerData.getBlockResourceAwarded(player.getUUID(), "temporary_torch", block);
        if (awarded >= target) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Torch budget: block={}, generated={}, target={}", block, awarded, target);
            return;
        }
        int floorInBlock = ((floor - 1) % 5) + 1;
        boolean bossCatchup = floorInBlock == 5 && Objects.equals(normalizedSource, "boss");
        double chance = switch (normalizedSource) {
            case "platinum_chest", "boss_chest" -> 0.30;
            case "gold_chest" -> 0.22;
            case "normal_chest", "treasure_chest" -> 0.14;
            case "boss" -> 0.24;
            default -> 0.08;
        };
        if (!bossCatchup && random.nextDouble() > chance) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Torch budget: block={}, generated={}, target={}", block, awarded, target);
            return;
        }
        int count = Math.min(target - awarded, bossCatchup ? (target - awarded) : 1 + random.nextInt(3));
        if (count <= 0) {
            return;
        }
        ItemStack torches = markTemporaryTorchStack(new ItemStack(Items.TORCH, count));
        drop(level, pos, player, torches);
        GrandiaPlayerData.addBlockResourceAwarded(player.getUUID(), "temporary_torch", block, count);
        GrandiaDungeons.LOGGER.debug("[Grandia] Torch budget: block={}, generated={}, target={}", block, awarded + count, target);
    }

    /**
     * Adds the temporary flag and a 6000-tick lifetime to a torch stack's custom data. Other
     * stacks are returned unchanged.
     */
    public static ItemStack markTemporaryTorchStack(ItemStack stack) {
        if (!stack.is(Items.TORCH)) {
            return stack;
        }
        CompoundTag tag = stack.getOrDefault(
                DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        tag.putBoolean("grandia_temporary_torch", true);
        tag.putLong("grandia_torch_lifetime_ticks", 6000L);
        stack.set(DataComponents.CUSTOM_DATA,
                CustomData.of(tag));
        return stack;
    }

    /**
     * 2..4 food items per block, the same for a given player and block.
     */
    private static int foodBudgetTarget(ServerPlayer player, int block) {
        return 2 + Math.floorMod(player.getUUID().hashCode() ^ (block * 31), 3);
    }

    /**
     * Source base plus 0.006 per floor in the block, capped at 0.18. A boss on floor 5 of a block
     * gives 0.16 + 0.03 = 0.19, capped to 0.18.
     */
    private static double foodChance(String source, int floorInBlock) {
        double base = switch (source) {
            case "ordinary", "ordinary_mob" -> 0.006;
            case "elite" -> 0.018;
            case "mimic" -> 0.08;
            case "miniboss" -> 0.10;
            case "boss" -> 0.16;
            case "gold_chest" -> 0.07;
            case "platinum_chest", "boss_chest" -> 0.10;
            default -> 0.035;
        };
        return Math.min(0.18, base + floorInBlock * 0.006);
    }

    /**
     * Out of 100: ration 28, bread 28, canned food 16, dried meat 16, pie 6, cheese 6.
     */
    private static String randomFoodType(Random random) {
        int roll = random.nextInt(100);
        if (roll < 28) return "dungeon_ration";
        if (roll < 56) return "bread";
        if (roll < 72) return "canned_food";
        if (roll < 88) return "dried_meat";
        if (roll < 94) return "pie";
        return "cheese";
    }

    /**
     * One roll per event. Scroll or potion is picked at even odds, then the other group is tried,
     * then a 25% chance of any extra type. Budget-only types are never dropped here, so they come
     * only from the budget. Unresolvable types are logged and skipped. The stack is hidden unless
     * the player knows its type.
     */
    private static void maybeDropRandomConsumable(ServerLevel level, BlockPos pos, ServerPlayer player, String source, Random random) {
        String normalizedSource = normalizeSource(source);
        if (random.nextDouble() > randomConsumableChance(normalizedSource)) {
            return;
        }
        boolean scrollRoll = random.nextBoolean();
        String type = chooseRandomConsumableType(scrollRoll ? "scroll" : "potion", random);
        if (type.isBlank()) {
            type = chooseRandomConsumableType(scrollRoll ? "potion" : "scroll", random);
        }
        if (type.isBlank() && random.nextDouble() < 0.25) {
            type = chooseExtraConsumableType(random);
        }
        if (type.isBlank()) {
            return;
        }
        if (isBudgetOnlyConsumable(type)) {
            return;
        }
        Item item = GrandiaItems.itemByType(type);
        if (item == null) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Missing {} item skipped: {}", type.startsWith("scroll_") ? "scroll" : "potion", type);
            return;
        }
        ItemStack stack = new ItemStack(item);
        String group = GrandiaItems.groupForType(type);
        prepareTypedLoot(player, stack, type, !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), group, type));
        drop(level, pos, player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] {} roll selected actualType={}", "scroll".equals(group) ? "Scroll" : "Potion", type);
    }

    /**
     * Types that only the per-block budget may hand out; strength_potion is the alias of
     * potion_of_strength.
     */
    private static boolean isBudgetOnlyConsumable(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return Objects.equals(normalized, "potion_of_strength")
                || Objects.equals(normalized, "strength_potion")
                || Objects.equals(normalized, "scroll_of_upgrade")
                || Objects.equals(normalized, "rune_of_upgrade");
    }

    /**
     * Per-source chance of one random consumable. Any source not named here gets 0.04.
     */
    private static double randomConsumableChance(String source) {
        return switch (source) {
            case "platinum_chest", "boss_chest" -> 0.30;
            case "gold_chest" -> 0.22;
            case "normal_chest", "treasure_chest" -> 0.16;
            case "ordinary", "ordinary_mob" -> 0.012;
            case "elite" -> 0.05;
            case "mimic" -> 0.14;
            case "miniboss" -> 0.18;
            case "boss" -> 0.28;
            default -> isChestSource(source) ? 0.14 : 0.04;
        };
    }

    /**
     * Weighted pick. An entry needs a type, a positive weight and a registered item, and must not
     * be budget-only. With weights 20, 12 and 10, a roll of 25 lands in the second: 25 - 20 = 5,
     * then 5 - 12 < 0. Returns '' when nothing qualifies.
     */
    private static String chooseRandomConsumableType(String group, Random random) {
        ConsumableLootConfig config = consumableLootConfig();
        List<RandomPoolEntry> pool = "scroll".equals(group) && config.scrolls != null
                ? config.scrolls.random_pool
                : "potion".equals(group) && config.potions != null
                ? config.potions.random_pool
                : List.of();
        int total = 0;
        List<RandomPoolEntry> valid = new ArrayList<>();
        for (RandomPoolEntry entry : pool) {
            if (entry != null && entry.type != null && !entry.type.isBlank() && entry.weight > 0) {
                Item item = GrandiaItems.itemByType(entry.type);
                if (item == null) {
                    GrandiaDungeons.LOGGER.warn("[Grandia] Missing {} item skipped: {}", group, entry.type);
                    continue;
                }
                if (isBudgetOnlyConsumable(entry.type)) {
                    continue;
                }
                valid.add(entry);
                total += entry.weight;
            }
        }
        if (total <= 0 || valid.isEmpty()) {
            return "";
        }
        int roll = random.nextInt(total);
        for (RandomPoolEntry entry : valid) {
            roll -= entry.weight;
            if (roll < 0) {
                return entry.type;
            }
        }
        return valid.get(valid.size() - 1).type;
    }

    /**
     * Marks a consumable as loot with its type. The rune of identification is never hidden.
     */
    private static ItemStack prepareConsumableLoot(ItemStack stack, String type, boolean unidentified) {
        putBoolean(stack, "grandia_loot_item", true);
        putString(stack, "grandia_consumable_type", type);
        putString(stack, "grandia_actual_type", type);
        putBoolean(stack, "grandia_unidentified_consumable", unidentified && !Objects.equals(type, "rune_of_identification"));
        return stack;
    }

    /**
     * Stamps a typed Grandia item with its true type and group. Potions, scrolls and rings get the
     * player's appearance. Only potions and scrolls get the consumable hidden flag, while all five
     * hideable groups use grandia_unidentified. Rings, wands and artifacts start at level 0 and
     * may be cursed, wands with full charges, and artifacts lose their appearance data.
     * Normalization runs last and replaces a hidden consumable's whole custom data.
     */
    public static ItemStack prepareTypedLoot(ServerPlayer player, ItemStack stack, String type, boolean unidentified) {
        if (stack.isEmpty()) {
            return stack;
        }
        // strength_potion is translated to potion_of_strength before any lookup.
        String normalized = "strength_potion".equals(type) ? "potion_of_strength" : type;
        String group = GrandiaItems.groupForType(normalized);
        if (group.isBlank()) {
            group = groupForStack(stack, normalized);
        }
        putBoolean(stack, "grandia_loot_item", true);
        putString(stack, "grandia_actual_type", normalized);
        putString(stack, "grandia_consumable_type", normalized);
        putString(stack, "grandia_equipment_type", group);
        if (player != null && ("potion".equals(group) || "scroll".equals(group) || "ring".equals(group))) {
            String appearance = GrandiaPlayerData.appearanceFor(player.getUUID(), group, normalized);
            putString(stack, "grandia_appearance_id", appearance);
            applyAppearanceModelData(stack, group, appearance);
        }
        boolean canBeUnidentified = "potion".equals(group) || "scroll".equals(group) || "ring".equals(group) || "wand".equals(group) || "artifact".equals(group);
        putBoolean(stack, "grandia_unidentified_consumable", canBeUnidentified && unidentified && ("potion".equals(group) || "scroll".equals(group)));
        putBoolean(stack, "grandia_unidentified", canBeUnidentified && unidentified);
        putBoolean(stack, "grandia_identified", !canBeUnidentified || !unidentified);
        if (("potion".equals(group) || "scroll".equals(group)) && !unidentified) {
            markKnownConsumable(player, stack, group, normalized);
        }
        if (canBeUnidentified) {
            putInt(stack, "grandia_identify_progress", 0);
            putInt(stack, "grandia_identify_required", identifyRequired(group.isBlank() ? normalized : group));
        }
        if ("ring".equals(group) || "wand".equals(group) || "artifact".equals(group)) {
            putInt(stack, "grandia_upgrade_level", 0);
            putInt(stack, "grandia_actual_upgrade_level", 0);
            putInt(stack, "grandia_display_upgrade_level", 0);
            // Only single-count stacks with a player can be cursed, at a 12% chance; without a
            // player nothing is cursed.
            putBoolean(stack, "grandia_cursed", stack.getCount() == 1 && player != null && player.getRandom().nextFloat() < 0.12F);
            putBoolean(stack, "grandia_curse_revealed", false);
            // The curse type is drawn from a fresh Random, not the loot Random. Ring, wand and
            // artifact groups are neither weapon nor armor types, so randomCurse uses its
            // accessory list.
            putString(stack, "grandia_curse_type", isCursed(stack) ? randomCurse(group, new Random()) : "");
            if ("wand".equals(group)) {
                putInt(stack, "grandia_wand_max_charges", maxWandCharges(stack));
                putInt(stack, "grandia_wand_charges", maxWandCharges(stack));
            }
        }
        if ("artifact".equals(group)) {
            CompoundTag tag = customTag(stack);
            tag.remove("grandia_appearance_id");
            setCustomTag(stack, tag);
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            GrandiaDungeons.LOGGER.debug("[Grandia] Artifact texture mapped: artifact={}, texture={}", normalized, normalized);
        }
        normalizeStackableConsumable(player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] Generated loot: item={}, type={}, group={}, hidden={}",
                itemId(stack), normalized, group, customTag(stack).getBoolean("grandia_unidentified_consumable"));
        return stack;
    }

    /**
     * Writes a known consumable's type, group and visible flags, then normalizes it so it stacks
     * with other copies of its type.
     */
    private static void markKnownConsumable(ServerPlayer player, ItemStack stack, String group, String type) {
        if (stack.isEmpty() || type == null || type.isBlank()) {
            return;
        }
        String normalized = "strength_potion".equals(type) ? "potion_of_strength" : type;
        String resolvedGroup = group == null || group.isBlank() ? GrandiaItems.groupForType(normalized) : group;
        putBoolean(stack, "grandia_loot_item", true);
        putString(stack, "grandia_actual_type", normalized);
        putString(stack, "grandia_consumable_type", normalized);
        putString(stack, "grandia_equipment_type", resolvedGroup);
        putBoolean(stack, "grandia_unidentified_consumable", false);
        putBoolean(stack, "grandia_unidentified", false);
        putBoolean(stack, "grandia_identified", true);
        normalizeStackableConsumable(player, stack);
    }

    /**
     * Brings a stackable consumable (potion, scroll, rune, seed) into a canonical form so that
     * equal items stack. Returns true if the stack was changed.
     */
    public static boolean normalizeStackableConsumable(ServerPlayer player, ItemStack stack) {
        // Empty stacks and types outside the potion, scroll, rune and seed groups are left alone
        // and reported as unchanged.
        if (stack.isEmpty())
            return false;
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        if ("strength_potion".equals(type))
            type = "potion_of_strength";
        String category = GrandiaItems.groupForType(type);
        if (category.isBlank())
            return false;
        if (!"potion".equals(category) && !"scroll".equals(category) && !"rune".equals(category)
                && !"seed".equals(category))
            return false;

        // Runes and seeds, and potions and scrolls that are known or visible, lose all custom data
        // and model data, so they stack with plain copies of the same item.
        if ("rune".equals(category) || "seed".equals(category))
            return clearStackingComponents(stack);

        CompoundTag tag = customTag(stack);
        // A null player means nothing counts as known, so a hidden stack stays hidden.
        boolean known = player != null
                && GrandiaPlayerData.isItemTypeKnown(player.getUUID(), category, type);
        boolean unidentified = (tag.getBoolean("grandia_unidentified_consumable")
                || tag.getBoolean("grandia_unidentified")) && !known;
        if (!unidentified)
            return clearStackingComponents(stack);

        // Unidentified consumables keep only type, group and appearance in their custom data.
        String appearance = player == null ? tag.getString("grandia_appearance_id")
                : GrandiaPlayerData.appearanceFor(player.getUUID(), category, type);
        // Building a fresh tag drops every other key, such as loot rolls or upgrade data, so every
        // hidden copy of a type compares equal and can stack.
        CompoundTag clean = new CompoundTag();
        clean.putBoolean("grandia_loot_item", true);
        clean.putString("grandia_actual_type", type);
        clean.putString("grandia_consumable_type", type);
        clean.putString("grandia_equipment_type", category);
        clean.putString("grandia_appearance_id", appearance == null ? "" : appearance);
        clean.putBoolean("grandia_unidentified_consumable", true);
        clean.putBoolean("grandia_unidentified", true);
        clean.putBoolean("grandia_identified", false);
        // Comparing first leaves an unchanged stack untouched and lets the return value report
        // only real changes.
        boolean changed = !tag.equals(clean);
        if (changed)
            setCustomTag(stack, clean);

        int model = appearanceModelData(category, appearance);
        if (model > 0) {
            CustomModelData desired = new CustomModelData(model);
            if (!desired.equals(stack.get(DataComponents.CUSTOM_MODEL_DATA))) {
                stack.set(DataComponents.CUSTOM_MODEL_DATA, desired);
                changed = true;
            }
        } else if (stack.has(DataComponents.CUSTOM_MODEL_DATA)) {
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            changed = true;
        }
        return changed;
    }

    /**
     * Removes custom data and custom model data; returns true if either one was present.
     */
    private static boolean clearStackingComponents(ItemStack stack) {
        boolean changed = false;
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            stack.remove(DataComponents.CUSTOM_DATA);
            changed = true;
        }
        if (stack.has(DataComponents.CUSTOM_MODEL_DATA)) {
            stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            changed = true;
        }
        return changed;
    }

    /**
     * Normalizes stackable consumables in the main inventory and the extra storage, then merges
     * equal stacks toward the earlier slot. Runs on the server only.
     */
    public static void compactStackableConsumables(ServerPlayer player) {
        if (player == null || player.level().isClientSide())
            return;
        // items is the main inventory list, so armor and offhand slots are not compacted.
        boolean inventoryChanged = compactStackableList(player, player.getInventory().items);
        if (inventoryChanged)
            player.getInventory().setChanged();

        SimpleContainer storage = GrandiaExtraSlotsData.getStorage(player.getUUID());
        boolean storageChanged = false;
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack stack = storage.getItem(i);
            if (normalizeStackableConsumable(player, stack))
                storageChanged = true;
        }
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack base = storage.getItem(i);
            if (base.isEmpty() || !isStackableGrandiaConsumable(base))
                continue;
            // A base of 60 with a matching stack of 10 and a max of 64 takes 4 and leaves 6 in the
            // later slot. The inner loop stops once the base is full.
            for (int j = i + 1; j < storage.getContainerSize() && base.getCount() < base.getMaxStackSize(); j++) {
                ItemStack other = storage.getItem(j);
                if (other.isEmpty() || !isStackableGrandiaConsumable(other))
                    continue;
                normalizeStackableConsumable(player, other);
                if (!ItemStack.isSameItemSameComponents(base, other))
                    continue;
                // Limited by both the item's and the container's max stack size.
                int allowed = Math.min(base.getMaxStackSize(), storage.getMaxStackSize()) - base.getCount();
                int moved = Math.min(allowed, other.getCount());
                if (moved <= 0)
                    continue;
                base.grow(moved);
                other.shrink(moved);
                if (other.isEmpty())
                    storage.setItem(j, ItemStack.EMPTY);
                storageChanged = true;
            }
        }
        if (storageChanged)
            storage.setChanged();
    }

    /**
     * Same merge for a list. stacks.set writes the emptied slot back into the live inventory list.
     */
    private static boolean compactStackableList(ServerPlayer player, List<ItemStack> stacks) {
        boolean changed = false;
        for (ItemStack stack : stacks) if (normalizeStackableConsumable(player, stack)) changed = true;
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack base = stacks.get(i);
            if (base.isEmpty() || !isStackableGrandiaConsumable(base)) continue;
            for (int j = i + 1; j < stacks.size() && base.getCount() < base.getMaxStackSize(); j++) {
                ItemStack other = stacks.get(j);
                if (other.isEmpty() || !isStackableGrandiaConsumable(other)) continue;
                normalizeStackableConsumable(player, other);
                if (!ItemStack.isSameItemSameComponents(base, other)) continue;
                int allowed = Math.min(base.getMaxStackSize(), player.getInventory().getMaxStackSize()) - base.getCount();
                int moved = Math.min(allowed, other.getCount());
                if (moved <= 0) continue;
                base.grow(moved);
                other.shrink(moved);
                if (other.isEmpty()) stacks.set(j, ItemStack.EMPTY);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True for potion, scroll, rune and seed types, whether or not the stack is hidden.
     */
    public static boolean isStackableGrandiaConsumable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        if ("strength_potion".equals(type)) type = "potion_of_strength";
        String category = GrandiaItems.groupForType(type);
        return "potion".equals(category) || "scroll".equals(category) || "rune".equals(category)
                || "seed".equals(category);
    }

    /**
     * Sets model data only for a mapped appearance; otherwise any existing model data is left in
     * place.
     */
    private static void applyAppearanceModelData(ItemStack stack, String category, String appearanceId) {
        int data = appearanceModelData(category, appearanceId);
        if (data > 0) stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(data));
    }

    // Maps "potion_N" / "scroll_N" (N in 1..12) to custom model data; 0 if there is none.
    private static int appearanceModelData(String category, String appearanceId) {
        // scroll_3 gives 1103; potion_13 or a suffix that is not a number gives 0.
        if (appearanceId == null || appearanceId.isBlank()) return 0;
        String prefix;
        int base;
        if ("potion".equals(category)) { prefix = "potion_"; base = 1000; }
        else if ("scroll".equals(category)) { prefix = "scroll_"; base = 1100; }
        else return 0;
        if (!appearanceId.startsWith(prefix)) return 0;
        try {
            int number = Integer.parseInt(appearanceId.substring(prefix.length()));
            return number >= 1 && number <= 12 ? base + number : 0;
        } catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Uniform over all scroll and potion types except the two budgeted ones, plus runes and seeds.
     * The caller's budget-only check still applies to the result. An empty list gives
     * scroll_of_identification.
     */
    private static String chooseExtraConsumableType(Random random) {
        List<String> types = new ArrayList<>();
        types.addAll(GrandiaItems.SCROLL_TYPES.stream().filter(type -> !Objects.equals(type, "scroll_of_upgrade")).toList());
        types.addAll(GrandiaItems.POTION_TYPES.stream().filter(type -> !Objects.equals(type, "potion_of_strength")).toList());
        types.addAll(GrandiaItems.RUNE_TYPES);
        types.addAll(GrandiaItems.SEED_TYPES);
        return types.isEmpty() ? "scroll_of_identification" : types.get(random.nextInt(types.size()));
    }

    /**
     * The chance is the per-source value plus 0.001 per floor above 1, at most +0.028; floor 20 at
     * a gold chest gives 0.038 + 0.019 = 0.057. Nothing drops when the class has no grimoire pool
     * for the floor.
     */
    private static void maybeDropClassGrimoire(ServerLevel level, BlockPos pos, ServerPlayer player, int floor,
            String source, Random random) {
        if (player == null)
            return;
        GrandiaClass grandiaClass = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        String lootSource = normalizeSource(source);
        List<String> pool = GrandiaGrimoireSummons.lootPoolForClass(grandiaClass, floor);
        if (pool.isEmpty())
            return;
        double chance = switch (lootSource) {
            case "platinum_chest" -> 0.065D;
            case "boss", "boss_chest" -> 0.075D;
            case "gold_chest" -> 0.038D;
            case "elite", "miniboss" -> 0.040D;
            case "normal_chest" -> 0.018D;
            default -> 0.012D;
        };
        chance += Math.min(0.028D, Math.max(0, floor - 1) * 0.001D);
        if (random.nextDouble() > chance)
            return;

        String fullId = GrandiaGrimoireSummons.chooseWeightedLootType(pool, floor, lootSource, random);
        if (fullId == null || fullId.isBlank())
            return;
        ItemStack stack = GrandiaGrimoireSummons.createLootGrimoire(player, fullId);
        if (stack.isEmpty())
            return;
        drop(level, pos, player, stack);
        GrandiaDungeons.LOGGER.debug("[Grandia] Dropped class grimoire: class={}, type={}, rarity={}, minFloor={}, source={}, chance={}",
                grandiaClass.id(), fullId, GrandiaGrimoireSummons.rarityKey(fullId),
                GrandiaGrimoireSummons.minLootFloor(fullId), lootSource, chance);
    }

    /**
     * Chests only. Mages get 1.7 times the chance, capped at 0.36, so a gold chest's 0.22 becomes
     * 0.374 and is capped to 0.36. The pool always holds rings and wands, and 35% of the time
     * artifacts too. One type is drawn uniformly, and it drops hidden unless the player knows it.
     */
    private static void maybeDropSpecialGrandiaLoot(ServerLevel level, BlockPos pos, ServerPlayer player,
            String source, Random random) {
        if (player == null || !isChestSource(normalizeSource(source)))
            return;
        double chance = switch (normalizeSource(source)) {
            case "gold_chest" -> 0.22D;
            case "platinum_chest" ->
                0.28D;
            case "boss_chest" -> 0.28D;
            default -> 0.08D;
        };
        if (GrandiaPlayerData.getGrandiaClass(player.getUUID()) == GrandiaClass.MAGE) {
            chance = Math.min(0.36D, chance * 1.70D);
            GrandiaDungeons.LOGGER.debug("[Grandia] Mage wand drop bonus applied: chance={}", chance);
        }
        if (random.nextDouble() > chance)
            return;

        List<String> pool = new ArrayList<>();
        pool.addAll(GrandiaItems.RING_TYPES);
        pool.addAll(GrandiaItems.WAND_TYPES);
        if (random.nextDouble() < 0.35D)
            pool.addAll(GrandiaItems.ARTIFACT_TYPES);
        String type = pool.get(random.nextInt(pool.size()));
        Item item = GrandiaItems.itemByType(type);
        if (item == null)
            return;
        ItemStack stack = new ItemStack(item);
        boolean unknown = !GrandiaPlayerData.isItemTypeKnown(player.getUUID(), GrandiaItems.groupForType(type), type);
        prepareTypedLoot(player, stack, type, unknown);
        drop(level, pos, player, stack);
    }

    /**
     * Up to 24 attempts at a floor-appropriate weapon or armor piece, as the flag selects. The
     * result is visible and uncursed and skips the identification roll. Returns EMPTY when every
     * attempt missed.
     */
    public static ItemStack createIdentifiedEquipmentLoot(int floor, boolean weapon, Random random) {
        for (int attempt = 0; attempt < 24; attempt++) {
            ItemStack stack = createEquipmentLoot(floor, 0, random);
            if (stack.isEmpty())
                continue;
            String type = typeFor(stack);
            if (weapon ? !isWeaponType(type) : !isArmorType(type))
                continue;
            putBoolean(stack, "grandia_unidentified", false);
            putBoolean(stack, "grandia_identified", true);
            putBoolean(stack, "grandia_cursed", false);
            putBoolean(stack, "grandia_curse_revealed", false);
            putString(stack, "grandia_curse_type", "");
            return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Leather and gold armor never drop as equipment loot, matched by item or by id substring.
     * Callers pass a null item, so only the id check decides.
     */
    private static boolean isBannedArmorLoot(String id, Item item) {
        String path = id == null ? "" : id.toLowerCase(Locale.ROOT);
        return item == Items.LEATHER_HELMET
                || item == Items.LEATHER_CHESTPLATE
                || item == Items.LEATHER_LEGGINGS
                || item == Items.LEATHER_BOOTS
                || item == Items.GOLDEN_HELMET
                || item == Items.GOLDEN_CHESTPLATE
                || item == Items.GOLDEN_LEGGINGS
                || item == Items.GOLDEN_BOOTS
                || path.contains("leather_helmet") || path.contains("leather_chestplate")
                || path.contains("leather_leggings") || path.contains("leather_boots")
                || path.contains("golden_helmet") || path.contains("golden_chestplate")
                || path.contains("golden_leggings") || path.contains("golden_boots");
    }

    /**
     * Picks equipment for a floor. When the loot config has rows, those are used exclusively;
     * otherwise strength-config entries are filtered and weighted here. quality raises the target
     * tier, the upgrade range and the strength allowance.
     */
    private static ItemStack createEquipmentLoot(int floor, int quality, Random random) {
        EquipmentLootConfig loot = lootConfig();
        List<Map.Entry<String, LootEntryConfig>> lootEntries = new ArrayList<>(loot.items.entrySet());
        if (!lootEntries.isEmpty()) {
            return createEquipmentLootFromLootConfig(lootEntries, floor, quality, random);
        }

        // Without loot config entries, weapons and armor are picked from the strength config.
        StrengthConfig config = strengthConfig();
        // Floor 12 is block 3, with target requirement 13 and tier 2; quality 1 makes the target
        // tier 3.
        List<Map.Entry<String, StrengthEntry>> candidates = new ArrayList<>();
        int targetRequired = defaultRequiredStrength(floor);
        int targetTier = tierForRequired(targetRequired) + Math.max(0, quality);

        // Only enabled, allowed equipment that fits the floor and the target tier/strength.
        for (var entry : config.items.entrySet()) {
            var meta = entry.getValue();
            String category = normalizedType(meta);
            if (!isWeaponType(category) && !isArmorType(category))
                continue;
            if (!meta.loot_enabled || !isEquipmentCategory(meta.loot_category) || !isAllowedByWhitelist(entry.getKey(), meta.loot_category) || isBannedArmorLoot(entry.getKey(), null))
                continue;
            // Items stay available up to ten floors past their max_floor.
            if (meta.min_floor > 0 && floor < meta.min_floor)
                continue;
            if (meta.max_floor > 0 && floor > meta.max_floor + 10)
                continue;
            // An entry is dropped only when it is both more than two tiers away and too strong;
            // fitting either way keeps it.
            if (Math.abs(meta.tier - targetTier) > 2 && meta.required_strength > targetRequired + 2 + quality)
                continue;
            candidates.add(entry);
        }
        if (candidates.isEmpty())
            return ItemStack.EMPTY;

        // Pick weapon or armor at random first, falling back to all candidates.
        boolean preferWeapon = random.nextBoolean();
        // Weapon or armor is chosen first; if that side has no candidates, every candidate is
        // used.
        List<Map.Entry<String, StrengthEntry>> typed = candidates.stream().filter(entry -> preferWeapon ? isWeaponType(normalizedType(entry.getValue()))
                : isArmorType(normalizedType(entry.getValue()))).toList();
        if (typed.isEmpty())
            typed = candidates;

        int total = 0;
        List<Integer> weights = new ArrayList<>();
        for (var entry : typed) {
            var meta = entry.getValue();
            int tierDistance = Math.abs((meta.tier > 0 ? meta.tier : tierForRequired(meta.required_strength)) - targetTier);
            // 60 minus 18 per tier of distance, at least 1, and too-strong items get a quarter of
            // that. Distance 1 gives 42, or 10 if the item is too strong.
            int weight = Math.max(1, 60 - tierDistance * 18);
            if (meta.required_strength > targetRequired + 3 + quality)
                weight = Math.max(1, weight / 4);
            total += weight;
            weights.add(weight);
        }
        // The roll walks the weights in order; the first entry is the default if none matches.
        int roll = random.nextInt(Math.max(1, total));
        Map.Entry<String, StrengthEntry> selected = typed.get(0);
        for (int i = 0; i < typed.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                selected = typed.get(i);
                break;
            }
        }

        ResourceLocation rl = ResourceLocation.tryParse(selected.getKey());
        if (rl == null)
            return ItemStack.EMPTY;
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(rl);
        if (item.isEmpty())
            return ItemStack.EMPTY;

        // The maximum is one level per full five floors plus quality, and the minimum is the
        // maximum minus 2. Floor 16 with quality 1 gives max 4, so the level is 2..4.
        int maxUpgrade = Mth.clamp((floor - 1) / 5 + quality, 0, MAX_UPGRADE_LEVEL);
        int minUpgrade = Math.max(0, maxUpgrade - 2);
        int upgrade = minUpgrade + random.nextInt(Math.max(1, maxUpgrade - minUpgrade + 1));
        StrengthEntry meta = selected.getValue();
        return prepareGrandiaLoot(new ItemStack(item.get()), normalizedType(meta), meta.required_strength, upgrade,
                false);
    }

    /**
     * The side is chosen first. When no row on that side fits the floor and tier, every enabled
     * weapon or armor row that passes the filters is used, ignoring floor, tier and side. Weight
     * is row weight + 40 - 16 per tier of distance.
     */
    private static ItemStack createEquipmentLootFromLootConfig(List<Map.Entry<String, LootEntryConfig>> entries,
            int floor, int quality, Random random) {
        int targetRequired = defaultRequiredStrength(floor);
        int targetTier = tierForRequired(targetRequired) + Math.max(0, quality);
        boolean preferWeapon = random.nextBoolean();
        List<Map.Entry<String, LootEntryConfig>> candidates = new ArrayList<>();
        for (var entry : entries) {
            LootEntryConfig meta = entry.getValue();
            if (!meta.loot_enabled || !isEquipmentCategory(meta.loot_category)
                    || !isAllowedByWhitelist(entry.getKey(), meta.loot_category)
                    || isBannedArmorLoot(entry.getKey(), null))
                continue;
            boolean correctSide = preferWeapon ? isWeaponType(meta.type) : isArmorType(meta.type);
            if (!correctSide || (meta.min_floor > 0 && floor < meta.min_floor)
                    || (meta.max_floor > 0 && floor > meta.max_floor + 10))
                continue;
            if (Math.abs(meta.tier - targetTier) > 2 && meta.required_strength > targetRequired + 2 + quality)
                continue;
            candidates.add(entry);
        }
        if (candidates.isEmpty()) {
            for (var entry : entries) {
                LootEntryConfig meta = entry.getValue();
                if (meta.loot_enabled && (isWeaponType(meta.type) || isArmorType(meta.type))
                        && isEquipmentCategory(meta.loot_category)
                        && isAllowedByWhitelist(entry.getKey(), meta.loot_category)
                        && !isBannedArmorLoot(entry.getKey(), null))
                    candidates.add(entry);
            }
        }
        if (candidates.isEmpty())
            return ItemStack.EMPTY;

        int total = 0;
        List<Integer> weights = new ArrayList<>();
        for (var entry : candidates) {
            LootEntryConfig meta = entry.getValue();
            int tierDistance = Math.abs((meta.tier > 0 ? meta.tier : tierForRequired(meta.required_strength)) - targetTier);
            // Row weight 50 at tier distance 2 gives 50 + 40 - 32 = 58.
            int weight = Math.max(1, meta.weight + 40 - tierDistance * 16);
            if (meta.required_strength > targetRequired + 3 + quality)
                weight = Math.max(1, weight / 4);
            total += weight;
            weights.add(weight);
        }
        int roll = random.nextInt(Math.max(1, total));
        Map.Entry<String, LootEntryConfig> selected = candidates.get(0);
        for (int i = 0; i < candidates.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                selected = candidates.get(i);
                break;
            }
        }
        ResourceLocation rl = ResourceLocation.tryParse(selected.getKey());
        if (rl == null)
            return ItemStack.EMPTY;
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(rl);
        if (item.isEmpty())
            return ItemStack.EMPTY;
        LootEntryConfig meta = selected.getValue();
        int maxUpgrade = Mth.clamp((floor - 1) / 5 + quality, 0, MAX_UPGRADE_LEVEL);
        int minUpgrade = Math.max(0, maxUpgrade - 2);
        int upgrade = minUpgrade + random.nextInt(Math.max(1, maxUpgrade - minUpgrade + 1));
        return prepareGrandiaLoot(new ItemStack(item.get()), meta.type, meta.required_strength, upgrade, false);
    }

    private static void applyIdentificationRoll(ItemStack stack, String source, Random random) {
        if (stack.isEmpty() || !isGrandiaLoot(stack) || customTag(stack).getBoolean("grandia_starter_item")) return;
        IdentificationRulesConfig rules = identificationRulesConfig();
        boolean chestSource = isChestSource(source);
        boolean unidentifiedAllowed = chestSource
                ? rules.equipment_from_chests_can_be_unidentified
                : rules.equipment_from_mobs_can_be_unidentified;
        double unidentifiedChance = unidentifiedAllowed ? unidentifiedChance(source, rules) : 0.0D;
        double cursedChance = curseChance(source, rules);
        if (GrandiaChallenges.cursedLoot()) cursedChance = Math.min(0.85D, cursedChance * 2.5D + 0.1D);
        double bonusUpgradeChance = bonusUpgradeChance(source, rules);
        int upgrade = upgradeLevel(stack);
        if (random.nextDouble() < bonusUpgradeChance && upgrade < MAX_UPGRADE_LEVEL) {
            upgrade++;
            putInt(stack, "grandia_actual_upgrade_level", upgrade);
            putInt(stack, "grandia_upgrade_level", upgrade);
        }
        // Draw order is fixed: upgrade, then unidentified, then cursed. The upgrade draw above is
        // always taken because nextDouble() is evaluated before the level check. Reordering
        // these changes results for a seeded Random.
        boolean unidentified = random.nextDouble() < unidentifiedChance;
        boolean cursed = random.nextDouble() < cursedChance;
        putBoolean(stack, "grandia_unidentified", unidentified);
        putBoolean(stack, "grandia_identified", !unidentified);
        putBoolean(stack, "grandia_cursed", cursed);
        putBoolean(stack, "grandia_curse_revealed", false);
        putString(stack, "grandia_curse_type", cursed ? randomCurse(typeFor(stack), random) : "");
        putInt(stack, "grandia_display_upgrade_level", unidentified ? 0 : upgrade);
        putInt(stack, "grandia_identify_progress", 0);
        putInt(stack, "grandia_identify_required", identifyRequired(typeFor(stack)));
        putString(stack, "grandia_equipment_kind", typeFor(stack));
        if (unidentified || cursed || upgrade > 0) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Generated unidentified item: item={}, cursed={}, upgrade={}",
                    itemId(stack), cursed, upgrade);
        }
    }

    private static boolean isChestSource(String source) {
        return Objects.equals(source, "normal_chest") || Objects.equals(source, "gold_chest")
                || Objects.equals(source, "platinum_chest") || Objects.equals(source, "boss_chest");
    }

    private static double unidentifiedChance(String source, IdentificationRulesConfig rules) {
        return switch (source) {
            case "gold_chest" -> rules.gold_chest_unidentified_chance;
            case "platinum_chest" -> rules.platinum_chest_unidentified_chance;
            case "boss_chest" -> rules.boss_chest_unidentified_chance;
            default -> rules.normal_chest_unidentified_chance;
        };
    }

    private static String randomCurse(String type, Random random) {
        List<String> curses = isWeaponType(type)
                ? List.of("heavy", "weak", "hungry", "clumsy", "bloodthirsty")
                : isArmorType(type)
                ? List.of("heavy", "fragile", "hunger", "pain", "noisy")
                : List.of("draining", "burden", "weakness", "unstable");
        return curses.get(random.nextInt(curses.size()));
    }

    private static int identifyRequired(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String group = GrandiaItems.groupForType(normalized);
        if (group.isBlank()) group = normalized;
        if (isArmorType(normalized) || "armor".equals(group)) return 120;
        if (isWeaponType(normalized) || "weapon".equals(group) || "bow".equals(group) || "crossbow".equals(group)) return 180;
        if ("artifact".equals(group)) return 180;
        if ("ring".equals(group) || "grimoire".equals(group)) return 150;
        if ("wand".equals(group) || isWandType(normalized)) return 130;
        return 140;
    }

    private static boolean identifyStack(ServerPlayer player, ItemStack stack, boolean message) {
        if (stack.isEmpty() || !isUnidentified(stack)) return false;
        int actual = upgradeLevel(stack);
        putBoolean(stack, "grandia_unidentified", false);
        putBoolean(stack, "grandia_identified", true);
        putInt(stack, "grandia_display_upgrade_level", actual);
        putInt(stack, "grandia_upgrade_level", actual);
        if (isCursed(stack)) putBoolean(stack, "grandia_curse_revealed", true);
        String actualType = actualTypeOr(stack, "");
        String group = groupForStack(stack, actualType);
        if (!actualType.isBlank()) {
            GrandiaPlayerData.discoverItemType(player.getUUID(), group, actualType);
            if ("potion".equals(group) || "scroll".equals(group)) {
                markKnownConsumable(player, stack, group, actualType);
            }
        }
        if (message) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.item_identified", stack.getHoverName()), true);
        }
        GrandiaDungeons.LOGGER.debug("[Grandia] Item identified: item={}, upgrade={}, cursed={}",
                itemId(stack), actual, isCursed(stack));
        return true;
    }

    private static boolean removeCurse(ItemStack stack) {
        if (stack.isEmpty() || !isCursed(stack)) return false;
        putBoolean(stack, "grandia_cursed", false);
        putBoolean(stack, "grandia_curse_revealed", false);
        putString(stack, "grandia_curse_type", "");
        GrandiaDungeons.LOGGER.debug("[Grandia] Curse removed: item={}", itemId(stack));
        return true;
    }

    private static void revealCurse(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !isCursed(stack) || isCurseRevealed(stack)) return;
        putBoolean(stack, "grandia_curse_revealed", true);
        String curse = customTag(stack).getString("grandia_curse_type");
        GrandiaDungeons.LOGGER.debug("[Grandia] Curse revealed: item={}, curse={}", itemId(stack), curse);
    }

    public static void addIdentificationProgress(ServerPlayer player, ItemStack stack, int amount) {
        if (stack.isEmpty() || !isUnidentified(stack) || amount <= 0) return;
        CompoundTag tag = customTag(stack);
        int required = Math.max(1, tag.getInt("grandia_identify_required"));
        int progress = Math.min(required, Math.max(0, tag.getInt("grandia_identify_progress")) + amount);
        putInt(stack, "grandia_identify_progress", progress);
        GrandiaDungeons.LOGGER.debug("[Grandia] Identification progress: item={}, progress={}/{}",
                itemId(stack), progress, required);
        if (progress >= required) {
            identifyStack(player, stack, true);
        }
    }

    public static void onGrandiaMobKilledWithWeapon(ServerPlayer player, ItemStack weapon) {
        onGrandiaMobKilledWithWeapon(player, weapon, null);
    }

    public static void onGrandiaMobKilledWithWeapon(ServerPlayer player, ItemStack weapon, LivingEntity killed) {
        if (isWeaponType(typeFor(weapon))) addIdentificationProgress(player, weapon, 1);
        long now = player.level().getGameTime();
        int paladinRegen = activeSkillLevel(player, GrandiaSkill.PALADIN_HP_REGEN);
        if (paladinRegen > 0 && classSkillReady(player, "paladin_recovery", now, 40L)) {
            float heal = 0.8F + paladinRegen * 0.18F;
            if (killed != null && isUndeadLike(killed)) heal *= 1.5F;
            player.heal(heal);
        }
        int necroVampirism = activeSkillLevel(player, GrandiaSkill.NECROMANCER_VAMPIRISM);
        if (necroVampirism > 0 && classSkillReady(player, "necro_vampirism", now, 30L)) {
            player.heal(0.6F + necroVampirism * 0.16F);
        }
        int mageMana = activeSkillLevel(player, GrandiaSkill.MAGE_MANA);
        if (mageMana > 0 && player.getRandom().nextFloat() < Math.min(0.3F, 0.06F + mageMana * 0.012F)) {
            restoreOneHeldWandCharge(player);
        }
    }

    private static boolean hasGrandiaConsumableData(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).contains("grandia_consumable_type");
    }

    private static String consumableTypeFor(ItemStack stack) {
        CompoundTag tag = customTag(stack);
        String actual = tag.getString("grandia_actual_type");
        if (!actual.isBlank()) return actual;
        String tagged = tag.getString("grandia_consumable_type");
        if (!tagged.isBlank()) return tagged;
        String idPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (!GrandiaItems.groupForType(idPath).isBlank()) return idPath;
        if (stack.is(GrandiaItems.SCROLL_OF_UPGRADE.get())) return "scroll_of_upgrade";
        if (stack.is(GrandiaItems.SCROLL_OF_IDENTIFICATION.get())) return "scroll_of_identification";
        if (stack.is(GrandiaItems.SCROLL_OF_REMOVE_CURSE.get())) return "scroll_of_remove_curse";
        if (stack.is(GrandiaItems.RUNE_OF_IDENTIFICATION.get())) return "rune_of_identification";
        if (stack.is(GrandiaItems.STRENGTH_POTION.get())) return "strength_potion";
        return "";
    }

    private static boolean appendConsumableTooltip(ItemTooltipEvent event, ItemStack stack) {
        String type = consumableTypeFor(stack);
        if (type.isBlank()) return false;
        String group = groupForStack(stack, type);
        if (("potion".equals(group) || "scroll".equals(group) || "ring".equals(group)
                || "wand".equals(group) || "artifact".equals(group))) {
            boolean known = event.getEntity() != null && GrandiaPlayerData.isItemTypeKnown(event.getEntity().getUUID(), group, type);
            if ((customTag(stack).getBoolean("grandia_unidentified_consumable") || customTag(stack).getBoolean("grandia_unidentified")) && !known) {
                if ("artifact".equals(group)) {
                    event.getToolTip().add(Component.translatable("message.grandia_dungeons.artifact.unidentified").withStyle(ChatFormatting.DARK_PURPLE));
                    return true;
                }
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.unidentified_" + group).withStyle(ChatFormatting.DARK_PURPLE));
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.type_unknown").withStyle(ChatFormatting.GRAY));
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.use_to_identify").withStyle(ChatFormatting.GRAY));
                event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.identify_hint").withStyle(ChatFormatting.GRAY));
                String appearance = customTag(stack).getString("grandia_appearance_id");
                if (!appearance.isBlank()) {
                    event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.appearance", appearance)
                            .withStyle(ChatFormatting.GRAY));
                }
                GrandiaDungeons.LOGGER.debug("[Grandia] Mystery item display: hidden={}, actualType={}, shownName={}",
                        true, type, Component.translatable("item.grandia_dungeons.unidentified_" + group).getString());
                return true;
            }
            if ("ring".equals(group) || "artifact".equals(group) || "wand".equals(group)) {
                int upgrade = upgradeLevel(stack);
                if (upgrade > 0) event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.upgrade", upgrade).withStyle(ChatFormatting.AQUA));
                if ("wand".equals(group)) {
                    event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.wand_charges",
                            wandCharges(event.getEntity(), stack), maxWandCharges(event.getEntity(), stack)).withStyle(ChatFormatting.LIGHT_PURPLE));
                    event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.wand_damage",
                            String.format(Locale.ROOT, "%.1f", wandDamage(event.getEntity(), stack, type))).withStyle(ChatFormatting.GRAY));
                    event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.effect", Component.translatable("tooltip.grandia_dungeons.desc." + type)).withStyle(ChatFormatting.DARK_AQUA));
                    String absorbed = staffAbsorbedAbility(stack);
                    if (!absorbed.isBlank()) {
                        event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.staff_absorbed_ability",
                                Component.translatable("item.grandia_dungeons." + absorbed)).withStyle(ChatFormatting.DARK_AQUA));
                    }
                } else if ("ring".equals(group)) {
                    event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.effect", Component.translatable("tooltip.grandia_dungeons.desc." + type)).withStyle(ChatFormatting.DARK_AQUA));
                    event.getToolTip().add(ringBonusTooltip(type, upgrade).withStyle(ChatFormatting.GRAY));
                } else {
                    GrandiaArtifactEffects.appendTooltip(event, stack, type);
                }
                if (isCursed(stack) && isCurseRevealed(stack)) event.getToolTip().add(Component.translatable("tooltip.grandia_dungeons.cursed").withStyle(ChatFormatting.RED));
            }
            return !GrandiaItems.groupForType(type).isBlank();
        }
        return !GrandiaItems.groupForType(type).isBlank();
    }

    private static boolean identifyConsumableStack(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !customTag(stack).getBoolean("grandia_unidentified_consumable")) return false;
        discoverConsumable(player, stack);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.item_identified", stack.getHoverName()), true);
        return true;
    }

    public static int maxWandCharges(ItemStack stack) {
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        int base = "mage_starter_staff".equals(type) || stack.is(GrandiaItems.MAGE_STARTER_STAFF.get()) ? 4 : 2;
        return Mth.clamp(base + upgradeLevel(stack) / 2, base, 20);
    }

    public static int maxWandCharges(Player player, ItemStack stack) {
        int max = maxWandCharges(stack);
        int mana = activeSkillLevel(player, GrandiaSkill.MAGE_MANA);
        int staff = activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS);
        if (mana > 0) max += (mana + 1) / 3;
        if (staff > 0 && isStaffStack(stack)) max += staff / 6;
        return Mth.clamp(max, 1, 24);
    }

    public static double wandDamage(ItemStack stack) {
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        return wandDamage(stack, type);
    }

    public static double wandDamage(ItemStack stack, String type) {
        return wandBaseDamage(type) + upgradeLevel(stack) * 0.65D;
    }

    public static double wandDamage(Player player, ItemStack stack, String type) {
        double damage = wandDamage(stack, type);
        double multiplier = 1.0D + Math.min(0.65D,
                activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_DAMAGE) * 0.04D
                        + activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS) * 0.02D
                        + activeSkillLevel(player, GrandiaSkill.NECROMANCER_MAGIC_DAMAGE) * 0.035D);
        return damage * multiplier;
    }

    private static double wandBaseDamage(String type) {
        return switch (type) {
            case "mage_starter_staff" -> 4.0D;
            case "wand_of_fireblast" -> 7.0D;
            case "wand_of_lightning", "wand_of_disintegration" -> 8.0D;
            case "wand_of_corrosion" -> 5.0D;
            case "wand_of_frost" -> 4.5D;
            case "wand_of_transfusion" -> 3.0D;
            default -> 5.5D;
        };
    }

    public static int wandCharges(ItemStack stack) {
        return wandCharges(null, stack);
    }

    public static int wandCharges(Player player, ItemStack stack) {
        if (!isWandStack(stack)) return 0;
        int max = maxWandCharges(player, stack);
        CompoundTag tag = customTag(stack);
        return tag.contains("grandia_wand_charges") ? Mth.clamp(tag.getInt("grandia_wand_charges"), 0, max) : max;
    }

    public static boolean restoreOneHeldWandCharge(ServerPlayer player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (!isWandStack(stack)) continue;
            int max = maxWandCharges(player, stack);
            int charges = wandCharges(player, stack);
            if (charges < max) {
                putInt(stack, "grandia_wand_charges", charges + 1);
                return true;
            }
        }
        return false;
    }

    public static float wandRechargeProgress(ItemStack stack, long now) {
        return wandRechargeProgress(null, stack, now);
    }

    public static float wandRechargeProgress(Player player, ItemStack stack, long now) {
        if (!isWandStack(stack) || wandCharges(player, stack) >= maxWandCharges(player, stack)) return 1.0F;
        CompoundTag tag = customTag(stack);
        long last = tag.contains("grandia_wand_last_recharge_tick") ? tag.getInt("grandia_wand_last_recharge_tick") : now;
        int interval = wandRechargeTicks(player, stack);
        return Mth.clamp((float) (now - last) / Math.max(1, interval), 0.0F, 1.0F);
    }

    public static int wandCooldownTicks(ServerPlayer player, ItemStack stack, String type) {
        int base = GrandiaWandEffects.cooldownTicks(type);
        double reduction = Math.min(0.4D,
                activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 0.03D
                        + activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS) * 0.006D);
        return Math.max(5, (int) Math.round(base * (1.0D - reduction)));
    }

    private static int wandRechargeTicks(Player player, ItemStack stack) {
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        int base = GrandiaWandEffects.rechargeTicks(type, upgradeLevel(stack));
        double reduction = Math.min(0.4D,
                activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 0.03D
                        + activeSkillLevel(player, GrandiaSkill.MAGE_MANA) * 0.008D);
        return Math.max(80, (int) Math.round(base * (1.0D - reduction)));
    }

    private static int ringEnergyBonus(ServerPlayer player) {
        int bonus = 0;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        // accessory slots 0-4 hold rings
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; ++i) {
            ItemStack ring = accessories.getItem(i);
            if (!Objects.equals(GrandiaEquipment.actualTypeOr(ring, ""), "ring_of_energy")) continue;
            bonus += 1 + GrandiaEquipment.upgradeLevel(ring);
        }
        if (bonus > 0) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Ring of Energy recharge multiplier: {}", 1.0 + (double)bonus * 0.2);
        }
        return bonus;
    }

    public static double lootBonusChance(ServerPlayer player) {
        if (player == null) {
            return 0.0;
        }
        double bonus = 0.0;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; ++i) {
            ItemStack ring = accessories.getItem(i);
            String type = GrandiaEquipment.actualTypeOr(ring, "");
            if (Objects.equals(type, "ring_of_wealth") || Objects.equals(type, "ring_of_luck")) {
                bonus += 0.03 + (double)GrandiaEquipment.upgradeLevel(ring) * 0.01;
            }
        }
        return Math.min(0.12, bonus);
    }

    private static void applyGrandiaAccessoryEffects(ServerPlayer player) {
        GrandiaEquipment.applyRingAttributeModifiers(player);
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; ++i) {
            ItemStack ring = accessories.getItem(i);
            if (ring.isEmpty()) continue;
            String type = GrandiaEquipment.actualTypeOr(ring, BuiltInRegistries.ITEM.getKey(ring.getItem()).getPath());
            int amp = Math.min(3, GrandiaEquipment.upgradeLevel(ring));
            switch (type) {
                case "ring_of_strength": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RING_EFFECT_DURATION, amp, true, false, true));
                    break;
                }
                case "ring_of_force": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RING_EFFECT_DURATION, amp, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, RING_EFFECT_DURATION, Math.min(1, amp), true, false, true));
                    break;
                }
                case "ring_of_might": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RING_EFFECT_DURATION, amp, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, RING_EFFECT_DURATION, Math.min(2, amp), true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, RING_EFFECT_DURATION, Math.min(2, amp), true, false, true));
                    break;
                }
                case "ring_of_accuracy": {
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, RING_EFFECT_DURATION, amp, true, false, true));
                    break;
                }
                case "ring_of_evasion": {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, RING_EFFECT_DURATION, Math.min(2, amp), true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, RING_EFFECT_DURATION, 0, true, false, true));
                    break;
                }
                case "ring_of_haste": {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, RING_EFFECT_DURATION, amp, true, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, RING_EFFECT_DURATION, amp, true, false, true));
                    break;
                }
                case "ring_of_energy": {
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, true, false, true));
                    break;
                }
                case "ring_of_furor": {
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, RING_EFFECT_DURATION, amp, true, false, true));
                    if (player.getHealth() <= player.getMaxHealth() * 0.5f) {
                        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RING_EFFECT_DURATION, Math.min(2, amp + 1), true, false, true));
                    }
                    break;
                }
                case "ring_of_wealth": {
                    player.addEffect(new MobEffectInstance(MobEffects.LUCK, RING_EFFECT_DURATION, amp, true, false, true));
                    break;
                }
                case "ring_of_tenacity": {
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, RING_EFFECT_DURATION, Math.min(1, amp), true, false, true));
                    if (player.getHealth() <= player.getMaxHealth() * 0.4f) {
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, RING_EFFECT_DURATION, Math.min(1, amp), true, false, true));
                    }
                    break;
                }
            }
            if (GrandiaEquipment.isCursed(ring) && Objects.equals(GrandiaEquipment.customTag(ring).getString("grandia_curse_type"), "burden")) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, RING_EFFECT_DURATION, 0, true, false, true));
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Ring effect applied: ring={}, effect={}", type, type);
        }
        // accessory slot 5 holds the artifact
        ItemStack artifact = accessories.getItem(GrandiaExtraSlotsData.ARTIFACT_SLOT);
        if (artifact.isEmpty()) {
            return;
        }
        GrandiaArtifactEffects.applyPassive(player, artifact);
    }

    private static void applyRingAttributeModifiers(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        for (ResourceLocation id : List.of(RING_HASTE_SPEED_ID_0, RING_HASTE_SPEED_ID_1)) {
            if (speed == null) continue;
            speed.removeModifier(id);
        }
        for (ResourceLocation id : List.of(RING_FUROR_ATTACK_SPEED_ID_0, RING_FUROR_ATTACK_SPEED_ID_1)) {
            if (attackSpeed == null) continue;
            attackSpeed.removeModifier(id);
        }
        for (ResourceLocation id : List.of(RING_MIGHT_HEALTH_ID_0, RING_MIGHT_HEALTH_ID_1)) {
            if (maxHealth == null) continue;
            maxHealth.removeModifier(id);
        }
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; ++i) {
            ItemStack ring = accessories.getItem(i);
            String type = GrandiaEquipment.actualTypeOr(ring, "");
            int upgrade = GrandiaEquipment.upgradeLevel(ring);
            if (Objects.equals(type, "ring_of_haste") && speed != null) {
                speed.addOrUpdateTransientModifier(new AttributeModifier(i == 0 ? RING_HASTE_SPEED_ID_0 : RING_HASTE_SPEED_ID_1, Math.min(0.2, 0.05 + (double)upgrade * 0.02), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                continue;
            }
            if (Objects.equals(type, "ring_of_furor") && attackSpeed != null) {
                attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(i == 0 ? RING_FUROR_ATTACK_SPEED_ID_0 : RING_FUROR_ATTACK_SPEED_ID_1, Math.min(0.28, 0.06 + (double)upgrade * 0.025), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                continue;
            }
            if (!Objects.equals(type, "ring_of_might") || maxHealth == null) continue;
            maxHealth.addOrUpdateTransientModifier(new AttributeModifier(i == 0 ? RING_MIGHT_HEALTH_ID_0 : RING_MIGHT_HEALTH_ID_1, Math.min(10.0, 2.0 + (double)upgrade), AttributeModifier.Operation.ADD_VALUE));
        }
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    public static void refreshClassSkillEffects(ServerPlayer player) {
        GrandiaPlayerData.syncMaxHealth(player, false);
        GrandiaEquipment.applyClassSkillAttributeModifiers(player);
        int regen = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_HP_REGEN);
        // paladin regeneration ticks every 100 game ticks
        if (regen > 0 && player.getHealth() < player.getMaxHealth() && player.tickCount % 100 == 0) {
            player.heal(Math.min(2.5f, 0.35f + (float)regen * 0.08f));
        }
    }

    private static void applyClassSkillAttributeModifiers(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        AttributeInstance toughness = player.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (movement != null) {
            movement.removeModifier(CLASS_SKILL_MOVEMENT_SPEED_ID);
        }
        if (attackSpeed != null) {
            attackSpeed.removeModifier(CLASS_SKILL_ATTACK_SPEED_ID);
        }
        if (armor != null) {
            armor.removeModifier(CLASS_SKILL_ARMOR_ID);
        }
        if (toughness != null) {
            toughness.removeModifier(CLASS_SKILL_TOUGHNESS_ID);
        }
        double movementBonus = Math.min(0.2, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_EVASION) * 0.012 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_ATTACK_SPEED) * 0.008 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_ATTACK_SPEED) * 0.006);
        double attackSpeedBonus = Math.min(0.25, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_ATTACK_SPEED) * 0.012 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_ATTACK_SPEED) * 0.01 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_MELEE_DAMAGE) * 0.006 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 0.004);
        double armorBonus = Math.min(8.0, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_DEFENSE) * 0.2 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_DEFENSE) * 0.25 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_SHIELD) * 0.12);
        double toughnessBonus = Math.min(5.0, (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_BLOCK) * 0.16 + (double)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_SHIELD) * 0.18);
        if (movement != null && movementBonus > 0.0) {
            movement.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_MOVEMENT_SPEED_ID, movementBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (attackSpeed != null && attackSpeedBonus > 0.0) {
            attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_ATTACK_SPEED_ID, attackSpeedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (armor != null && armorBonus > 0.0) {
            armor.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_ARMOR_ID, armorBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        if (toughness != null && toughnessBonus > 0.0) {
            toughness.addOrUpdateTransientModifier(new AttributeModifier(CLASS_SKILL_TOUGHNESS_ID, toughnessBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    private static float applyClassSkillOutgoingDamage(ServerPlayer player, LivingEntity target, DamageSource source, ItemStack weapon, float amount) {
        float critChance;
        int crit;
        int holy;
        boolean projectile = GrandiaEquipment.isProjectileDamage(source);
        boolean magic = GrandiaEquipment.isMagicDamageSource(source, weapon);
        boolean melee = source.getEntity() == player && !projectile && !magic;
        if (magic && !GrandiaEquipment.isWandStack(weapon)) {
            amount *= 1.0f + Math.min(0.65f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_DAMAGE) * 0.04f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS) * 0.02f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.NECROMANCER_MAGIC_DAMAGE) * 0.035f);
            int staff = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS);
            if (staff > 0 && player.getRandom().nextFloat() < Math.min(0.22f, (float)staff * 0.012f)) {
                amount *= 1.45f;
            }
        }
        if (melee && !GrandiaEquipment.isWandStack(weapon)) {
            amount *= 1.0f + Math.min(0.45f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_STRENGTH) * 0.02f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_MELEE_DAMAGE) * 0.035f);
            if (player.getHealth() <= player.getMaxHealth() * 0.3f) {
                amount *= 1.0f + Math.min(0.18f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_STRENGTH) * 0.01f);
            }
            int assassinCrit = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_CRIT_CHANCE);
            int assassinAccuracy = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_ACCURACY);
            critChance = Math.min(0.28f, (float)assassinCrit * 0.018f + (float)assassinAccuracy * 0.006f);
            if (critChance > 0.0f && player.getRandom().nextFloat() < critChance) {
                amount *= 1.55f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_WEAK_BONUS) * 0.01f;
            }
            if (target != null) {
                amount = GrandiaEquipment.applyAssassinWeakPoint(player, target, amount);
                holy = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_HOLY_DAMAGE);
                if (holy > 0 && GrandiaEquipment.isUndeadLike(target)) {
                    amount *= 1.0f + Math.min(0.55f, (float)holy * 0.04f);
                }
            }
        }
        if (projectile) {
            amount *= 1.0f + Math.min(0.55f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_RANGED_DAMAGE) * 0.035f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_ACCURACY) * GrandiaEquipment.rangedDistanceBonus(player, target));
            crit = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.HUNTER_CRIT_CHANCE);
            if (crit > 0 && player.getRandom().nextFloat() < Math.min(0.25f, (float)crit * 0.016f)) {
                amount *= 1.45f;
            }
        }
        int curses = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.NECROMANCER_CURSES);
        if (curses > 0 && target != null && (magic || melee) && GrandiaEquipment.classSkillReady(player, "necro_curse:" + target.getUUID(), player.level().getGameTime(), 80L)) {
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80 + curses * 4, 0, true, false, true));
        }
        return amount;
    }

    private static float applyAssassinWeakPoint(ServerPlayer player, LivingEntity target, float amount) {
        int weak = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_WEAK_BONUS);
        if (weak <= 0) {
            return amount;
        }
        boolean vulnerable = player.isCrouching() || player.hasEffect(MobEffects.INVISIBILITY) || target.getHealth() <= target.getMaxHealth() * 0.5f || target.getLastHurtByMob() != player;
        if (!vulnerable) {
            return amount;
        }
        amount *= 1.0f + Math.min(0.45f, (float)weak * 0.03f);
        if (GrandiaEquipment.classSkillReady(player, "assassin_poison:" + target.getUUID(), player.level().getGameTime(), 100L) && player.getRandom().nextFloat() < Math.min(0.32f, 0.05f + (float)weak * 0.015f)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0, true, false, true));
        }
        return amount;
    }

    private static float applyClassSkillIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        int evasion;
        String msg = source.type().msgId();
        boolean magic = GrandiaEquipment.isMagicDamageSource(source, ItemStack.EMPTY);
        boolean fall = msg.contains("fall");
        boolean fire = msg.contains("fire") || msg.contains("lava") || msg.contains("burn");
        boolean physical = !magic && !fire && !fall;
        if (physical) {
            amount *= 1.0f - Math.min(0.32f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_DEFENSE) * 0.02f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_DEFENSE) * 0.018f);
            if (GrandiaEquipment.hasShieldOrBlocking(player)) {
                amount *= 1.0f - Math.min(0.22f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.WARRIOR_BLOCK) * 0.014f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_SHIELD) * 0.016f);
            }
        }
        if (magic) {
            amount *= 1.0f - Math.min(0.35f, (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_DEFENSE) * 0.025f + (float)GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.PALADIN_MAGIC_DEFENSE) * 0.025f);
        }
        if ((evasion = GrandiaEquipment.activeSkillLevel(player, GrandiaSkill.ASSASSIN_EVASION)) > 0) {
            if (fall) {
                amount *= 1.0f - Math.min(0.45f, (float)evasion * 0.03f);
            } else if (GrandiaEquipment.classSkillReady(player, "assassin_evasion", player.level().getGameTime(), 30L) && player.getRandom().nextFloat() < Math.min(0.24f, (float)evasion * 0.014f)) {
                amount *= 0.5f;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false, true));
            }
        }
        return Math.max(0.0f, amount);
    }

    private static float applyRingOutgoingDamage(ServerPlayer player, DamageSource source, float amount) {
        boolean projectile = source.getDirectEntity() instanceof AbstractArrow || source.getDirectEntity() instanceof Projectile;
        boolean melee = source.getEntity() == player && !projectile;
        boolean lightWeapon = player.getMainHandItem().isEmpty() || requiredStrength(player.getMainHandItem()).orElse(10) <= 12;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; i++) {
            ItemStack ring = accessories.getItem(i);
            String type = actualTypeOr(ring, "");
            int upgrade = upgradeLevel(ring);
            if (Objects.equals(type, "ring_of_accuracy") && projectile) {
                amount *= 1.0F + Math.min(0.20F, 0.06F + upgrade * 0.015F);
            } else if (Objects.equals(type, "ring_of_force") && melee && lightWeapon) {
                amount += 1.0F + upgrade * 0.35F;
            } else if (Objects.equals(type, "ring_of_strength") && melee) {
                amount *= 1.0F + Math.min(0.25F, 0.06F + upgrade * 0.02F);
            }
        }
        return amount;
    }

    public static float modifyTrapDamage(ServerPlayer player, float amount) {
        int traps = activeSkillLevel(player, GrandiaSkill.HUNTER_TRAPS);
        if (traps <= 0) return amount;
        return amount * (1.0F - Math.min(0.40F, traps * 0.025F));
    }

    private static boolean hasShieldOrBlocking(ServerPlayer player) {
        return player.isBlocking()
                || player.getMainHandItem().is(Items.SHIELD)
                || player.getOffhandItem().is(Items.SHIELD);
    }

    private static boolean isProjectileDamage(DamageSource source) {
        return source.getDirectEntity() instanceof AbstractArrow || source.getDirectEntity() instanceof Projectile;
    }

    private static boolean isMagicDamageSource(DamageSource source, ItemStack weapon) {
        String msg = source.type().msgId().toLowerCase(Locale.ROOT);
        return isWandStack(weapon)
                || msg.contains("magic")
                || msg.contains("indirectmagic")
                || msg.contains("wither");
    }

    private static float rangedDistanceBonus(ServerPlayer player, LivingEntity target) {
        if (target == null) return 0.0F;
        return player.distanceToSqr(target) >= 8.0 * 8.0 ? 0.012F : 0.0F;
    }

    private static boolean isUndeadLike(LivingEntity entity) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String path = id == null ? "" : id.getPath();
        return path.contains("undead") || path.contains("zombie") || path.contains("skeleton") || path.contains("wither") || path.contains("bone");
    }

    private static int activeSkillLevel(Player player, GrandiaSkill skill) {
        if (player == null || GrandiaPlayerData.getGrandiaClass(player.getUUID()) != skill.grandiaClass()) {
            return 0;
        }
        return GrandiaPlayerData.getSkillLevel(player.getUUID(), skill);
    }

    private static boolean classSkillReady(ServerPlayer player, String key, long now, long cooldown) {
        String fullKey = player.getUUID() + ":" + key;
        long readyAt = CLASS_SKILL_COOLDOWNS.getOrDefault(fullKey, 0L);
        if (now < readyAt) return false;
        CLASS_SKILL_COOLDOWNS.values().removeIf(value -> value <= now);
        CLASS_SKILL_COOLDOWNS.put(fullKey, now + cooldown);
        return true;
    }

    private static float applyRingIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < GrandiaExtraSlotsData.RING_SLOT_COUNT; i++) {
            ItemStack ring = accessories.getItem(i);
            String type = actualTypeOr(ring, "");
            int upgrade = upgradeLevel(ring);
            if (Objects.equals(type, "ring_of_evasion")) {
                float chance = Math.min(0.28F, 0.06F + upgrade * 0.015F);
                long now = player.level().getGameTime();
                long readyAt = RING_EVASION_COOLDOWN.getOrDefault(player.getUUID(), 0L);
                if (now >= readyAt && player.getRandom().nextFloat() < chance) {
                    RING_EVASION_COOLDOWN.put(player.getUUID(), now + 30L);
                    amount *= 0.5F;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false, true));
                }
            } else if (Objects.equals(type, "ring_of_tenacity")) {
                float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
                if (healthRatio < 0.25F) {
                    amount *= (1.0F - Math.min(0.35F, 0.15F + upgrade * 0.02F));
                } else if (healthRatio < 0.50F) {
                    amount *= (1.0F - Math.min(0.25F, 0.08F + upgrade * 0.015F));
                }
            } else if (Objects.equals(type, "ring_of_might")) {
                amount *= 1.0F - Math.min(0.18F, 0.04F + upgrade * 0.01F);
            }
        }
        return Math.max(0.0F, amount);
    }

    private static MutableComponent ringBonusTooltip(String type, int upgrade) {
        String value = switch (type) {
            case "ring_of_strength" -> percent(0.06 + upgrade * 0.02, 0.25);
            case "ring_of_accuracy" -> percent(0.06 + upgrade * 0.015, 0.20);
            case "ring_of_evasion" -> percent(0.06 + upgrade * 0.015, 0.28);
            case "ring_of_haste" -> Integer.toString(Math.min(4, upgrade + 1));
            case "ring_of_energy" -> percent(0.20 + upgrade * 0.20, 1.20);
            case "ring_of_furor" -> Integer.toString(Math.min(4, upgrade + 1));
            case "ring_of_might" -> percent(0.04 + upgrade * 0.01, 0.18);
            case "ring_of_wealth" -> percent(0.03 + upgrade * 0.01, 0.12);
            case "ring_of_tenacity" -> percent(0.08 + upgrade * 0.015, 0.35);
            case "ring_of_force" -> String.format(Locale.ROOT, "+%.1f", 1.0 + upgrade * 0.35);
            default -> "";
        };
        return Component.translatable("tooltip.grandia_dungeons.ring_bonus." + type, value);
    }

    private static String percent(double value, double cap) {
        return Integer.toString((int) Math.round(Math.min(value, cap) * 100.0));
    }

    private static void rechargeWandFromTime(ServerPlayer player, ItemStack stack) {
        if (!isWandStack(stack)) return;
        CompoundTag tag = customTag(stack);
        int max = maxWandCharges(player, stack);
        int charges = tag.contains("grandia_wand_charges") ? Mth.clamp(tag.getInt("grandia_wand_charges"), 0, max) : max;
        if (tag.getInt("grandia_wand_max_charges") != max) {
            putInt(stack, "grandia_wand_max_charges", max);
        }
        long now = player.level().getGameTime();
        long last = tag.contains("grandia_wand_last_recharge_tick") ? tag.getInt("grandia_wand_last_recharge_tick") : now;
        int interval = Math.max(80, wandRechargeTicks(player, stack) - ringEnergyBonus(player) * 40);
        int gained = (int) Math.max(0L, (now - last) / interval);
        if (gained > 0 && charges < max) {
            int previous = charges;
            charges = Math.min(max, charges + gained);
            putInt(stack, "grandia_wand_charges", charges);
            putInt(stack, "grandia_wand_last_recharge_tick", (int) Math.min(Integer.MAX_VALUE, now));
            if (charges > previous) {
                playWandSound(player, charges >= max ? "grandia_dungeons:wand.charge_full" : "grandia_dungeons:wand.recharge", stack, 0.45F, 1.0F);
            }
        }
    }

    private static void rechargeInventoryWands(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            rechargeWandFromTime(player, player.getInventory().getItem(slot));
        }
        rechargeWandFromTime(player, player.getOffhandItem());
    }

    public static void playWandSound(ServerPlayer player, String soundId, ItemStack stack, float volume, float pitch) {
        String normalized = soundId == null ? "" : soundId.replace("grandia_dungeons:", "");
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), GrandiaSounds.get(normalized), SoundSource.PLAYERS, volume, pitch);
    }

    private static boolean isWandType(String type) {
        return GrandiaItems.WAND_TYPES.contains(type) || "mage_starter_staff".equals(type);
    }

    private static double curseChance(String source, IdentificationRulesConfig rules) {
        return switch (source) {
            case "gold_chest" -> rules.curse_chance_gold;
            case "platinum_chest" -> rules.curse_chance_platinum;
            case "boss_chest" -> rules.curse_chance_boss;
            default -> rules.curse_chance_normal;
        };
    }

    private static double bonusUpgradeChance(String source, IdentificationRulesConfig rules) {
        return switch (source) {
            case "gold_chest" -> rules.bonus_upgrade_chance_gold;
            case "platinum_chest" -> rules.bonus_upgrade_chance_platinum;
            case "boss_chest" -> rules.bonus_upgrade_chance_boss;
            default -> rules.bonus_upgrade_chance_normal;
        };
    }

    private static List<EquipmentInfo> readDumpEquipment() {
        if (Files.notExists(ITEM_DUMP_FILE)) {
            return List.of();
        }
        try {
            DumpRoot dump = GSON.fromJson(Files.readString(ITEM_DUMP_FILE, StandardCharsets.UTF_8), DumpRoot.class);
            if (dump == null || dump.items == null) {
                return List.of();
            }
            List<EquipmentInfo> equipment = new ArrayList<>();
            for (EquipmentInfo info : dump.items) {
                if (info == null || info.id == null || info.id.isBlank()) {
                    continue;
                }
                if (info.loot_category == null || info.loot_category.isBlank()) {
                    info.loot_category = lootCategory(info);
                }
                if (!info.is_weapon && !info.is_armor) {
                    continue;
                }
                equipment.add(info);
            }
            equipment.sort(Comparator.comparing(info -> info.id));
            return equipment;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read item_dump.json; falling back to registry scan.", exception);
            return List.of();
        }
    }

    private static List<EquipmentInfo> scanEquipment(String modid) {
        List<EquipmentInfo> items = new ArrayList<>();
        for (ResourceLocation id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()) {
            if (modid != null && !modid.isBlank() && !id.getNamespace().equals(modid)) continue;
            Optional<Item> item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty() || item.get() == Items.AIR) continue;
            EquipmentInfo info = inspectItem(id.toString(), item.get());
            if (info == null || (!info.is_weapon && !info.is_armor)) continue;
            items.add(info);
        }
        items.sort(Comparator.comparing(info -> info.id));
        return items;
    }

    private static EquipmentInfo inspectItem(String idText, Item item) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) return null;
        ItemStack stack = new ItemStack(item);
        EquipmentInfo info = new EquipmentInfo();
        info.id = idText;
        info.modid = id.getNamespace();
        info.display_name = GrandiaDisplayNames.equipmentName(idText, stack.getHoverName().getString());
        info.equipment_slot = equipmentSlot(stack);
        info.base_damage = attributeValue(stack, Attributes.ATTACK_DAMAGE);
        info.base_attack_speed = attributeValue(stack, Attributes.ATTACK_SPEED);
        info.base_armor = item instanceof ArmorItem armor ? armor.getDefense() : attributeValue(stack, Attributes.ARMOR);
        info.rarity = stack.getRarity().getSerializedName();
        String path = id.getPath();
        String haystack = (idText + " " + info.display_name).toLowerCase(Locale.ROOT);
        boolean blockedTool = isToolItem(item, path);
        boolean blockedLoot = isBlockedLootItem(item, stack, path);
        boolean allowedNamespace = lootWhitelistConfig().allowed_namespaces.contains(info.modid);
        boolean classWeapon = item instanceof SwordItem || item instanceof TridentItem || item instanceof BowItem || item instanceof CrossbowItem;
        boolean classArmor = item instanceof ArmorItem;
        boolean attrWeapon = (info.base_damage > 0.0 || hasAttribute(stack, Attributes.ATTACK_DAMAGE)) && !blockedTool && !blockedLoot;
        boolean attrArmor = info.base_armor > 0.0 || hasAttribute(stack, Attributes.ARMOR) || hasAttribute(stack, Attributes.ARMOR_TOUGHNESS);
        boolean knownWeaponMod = allowedNamespace && containsAny(haystack, lootWhitelistConfig().allowed_weapon_keywords);
        boolean axeWeaponName = containsAny(haystack, AXE_WEAPON_HINTS);
        boolean nameArmor = containsAny(path, ARMOR_HINTS);
        info.is_weapon = !blockedLoot && (classWeapon || attrWeapon || knownWeaponMod || (item instanceof AxeItem && axeWeaponName));
        info.is_armor = classArmor || attrArmor || (nameArmor && hasAttribute(stack, Attributes.ARMOR));
        if (blockedLoot && !info.is_armor) {
            info.is_weapon = false;
        }
        info.loot_category = lootCategory(info, item, stack);
        if (!info.is_weapon && !info.is_armor) return null;
        int score = (int) Math.round(Math.max(info.base_damage, info.base_armor + attributeValue(stack, Attributes.ARMOR_TOUGHNESS) * 0.75));
        info.tier_guess = tierGuess(stack.getRarity(), score);
        return info;
    }

    private static int addMissingStrengthEntries(StrengthConfig config, List<EquipmentInfo> equipment) {
        int added = 0;
        for (EquipmentInfo info : equipment) {
            String category = lootCategory(info);
            if (config.items.containsKey(info.id)) {
                StrengthEntry existing = config.items.get(info.id);
                if (existing.base_required_strength <= 0) existing.base_required_strength = Math.max(10, existing.required_strength);
                if (existing.required_strength <= 0) existing.required_strength = existing.base_required_strength;
                if (existing.type == null || existing.type.isBlank() || Objects.equals(existing.type, "weapon")) {
                    existing.type = classifyEquipmentType(info);
                }
                existing.loot_category = category;
                existing.loot_enabled = isEquipmentCategory(category) && isAllowedByWhitelist(info.id, category);
                continue;
            }
            StrengthEntry entry = entryFromInfo(info);
            if (entry == null) continue;
            config.items.put(info.id, entry);
            added++;
        }
        return added;
    }

    private static StrengthEntry entryFromInfo(EquipmentInfo info) {
        if (info == null || (!info.is_weapon && !info.is_armor)) return null;
        int tier = Mth.clamp(info.tier_guess <= 0 ? 1 : info.tier_guess, 1, 6);
        double power = info.is_weapon ? Math.max(info.base_damage, 1.0) : Math.max(info.base_armor, 1.0);
        int required = requiredFromPowerAndTier(power, tier, info.is_weapon);
        StrengthEntry entry = new StrengthEntry();
        entry.type = classifyEquipmentType(info);
        entry.loot_category = lootCategory(info);
        entry.required_strength = Mth.clamp(required, 10, 21);
        entry.base_required_strength = entry.required_strength;
        entry.tier = tierForRequired(entry.required_strength);
        entry.min_floor = minFloorForRequired(entry.required_strength);
        entry.max_floor = Math.min(GrandiaPlayerData.MAX_FLOOR, entry.min_floor + 4);
        entry.loot_enabled = isEquipmentCategory(entry.loot_category) && isAllowedByWhitelist(info.id, entry.loot_category);
        return entry;
    }

    private static final String ITEM_TYPE_WEAPON = "weapon";

    private static final String ITEM_TYPE_ARMOR = "armor";

    private static final String CATEGORY_FORBIDDEN = "forbidden";

    private static final String CATEGORY_SHIELD = "shield";

    private static int addMissingLootEntries(EquipmentLootConfig config, StrengthConfig strengths) {
        int added = 0;
        if (config.items == null) {
            config.items = new LinkedHashMap<>();
        }
        for (Map.Entry<String, StrengthEntry> entry : strengths.items.entrySet()) {
            StrengthEntry strength = entry.getValue();
            if (!strength.loot_enabled || !isWeaponType(strength.type) && !isArmorType(strength.type)) {
                continue;
            }
            String category = strength.loot_category == null || strength.loot_category.isBlank()
                    ? strength.type
                    : strength.loot_category;
            if (!isEquipmentCategory(category) || !isAllowedByWhitelist(entry.getKey(), category)) {
                continue;
            }
            LootEntryConfig existing = config.items.get(entry.getKey());
            if (existing != null) {
                existing.item = entry.getKey();
                existing.type = strength.type;
                existing.required_strength = strength.required_strength;
                existing.base_required_strength = strength.baseRequired();
                existing.tier = strength.tier;
                existing.min_floor = strength.min_floor;
                existing.max_floor = strength.max_floor;
                existing.loot_category = category;
                existing.loot_enabled = strength.loot_enabled
                        && isEquipmentCategory(existing.loot_category)
                        && isAllowedByWhitelist(entry.getKey(), existing.loot_category);
                continue;
            }
            LootEntryConfig loot = new LootEntryConfig();
            loot.item = entry.getKey();
            loot.type = strength.type;
            loot.loot_category = category;
            loot.required_strength = strength.required_strength;
            loot.base_required_strength = strength.baseRequired();
            loot.tier = strength.tier;
            loot.min_floor = strength.min_floor;
            loot.max_floor = strength.max_floor;
            loot.loot_enabled = true;
            loot.weight = Math.max(1, 60 - Math.max(0, strength.tier - 1) * 7);
            config.items.put(entry.getKey(), loot);
            added++;
        }
        return added;
    }

    private static int removeForbiddenLootEntries(EquipmentLootConfig config) {
        if (config == null || config.items == null || config.items.isEmpty()) {
            return 0;
        }
        List<String> remove = new ArrayList<>();
        for (Map.Entry<String, LootEntryConfig> entry : config.items.entrySet()) {
            LootEntryConfig value = entry.getValue();
            String category = value == null || value.loot_category == null || value.loot_category.isBlank()
                    ? value == null ? "" : value.type
                    : value.loot_category;
            if (value == null
                    || !value.loot_enabled
                    || !isEquipmentCategory(category)
                    || !isAllowedByWhitelist(entry.getKey(), category)
                    || value.required_strength <= 0) {
                remove.add(entry.getKey());
            }
        }
        for (String id : remove) {
            config.items.remove(id);
            GrandiaDungeons.LOGGER.info("[Grandia] Removed forbidden loot item: {}", id);
        }
        return remove.size();
    }

    private static String classifyEquipmentType(EquipmentInfo info) {
        if (info == null) {
            return ITEM_TYPE_WEAPON;
        }
        String haystack = (info.id + " " + info.display_name).toLowerCase(Locale.ROOT);
        if (info.is_armor) {
            return ITEM_TYPE_ARMOR;
        }
        if (containsAny(haystack, DAGGER_HINTS)) {
            return "dagger";
        }
        if (containsAny(haystack, LONGSWORD_HINTS)) {
            return "longsword";
        }
        if (containsAny(haystack, STAFF_HINTS)) {
            return "staff";
        }
        if (haystack.contains("crossbow")) {
            return "crossbow";
        }
        if (haystack.contains("bow")) {
            return "bow";
        }
        return ITEM_TYPE_WEAPON;
    }

    private static String lootCategory(EquipmentInfo info) {
        if (info == null) {
            return CATEGORY_FORBIDDEN;
        }
        if (info.loot_category != null && !info.loot_category.isBlank()) {
            return info.loot_category.toLowerCase(Locale.ROOT);
        }
        return info.is_armor ? ITEM_TYPE_ARMOR : classifyEquipmentType(info);
    }

    private static String lootCategory(EquipmentInfo info, Item item, ItemStack stack) {
        if (info == null) {
            return CATEGORY_FORBIDDEN;
        }
        if (info.is_armor) {
            return ITEM_TYPE_ARMOR;
        }
        if (!info.is_weapon) {
            return CATEGORY_FORBIDDEN;
        }
        return classifyEquipmentType(info);
    }

    private static boolean isEquipmentCategory(String category) {
        String normalized = category == null ? "" : category.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case ITEM_TYPE_WEAPON,
                    ITEM_TYPE_ARMOR,
                    "bow",
                    "crossbow",
                    "dagger",
                    "longsword",
                    "staff",
                    CATEGORY_SHIELD -> true;
            default -> false;
        };
    }

    private static boolean isAllowedByWhitelist(String itemId, String category) {
        String normalizedItemId = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        if (BLOCKED_EQUIPMENT_LOOT_ITEMS.contains(normalizedItemId)) {
            return false;
        }
        if (!isEquipmentCategory(category)) {
            return false;
        }

        ResourceLocation id = ResourceLocation.tryParse(normalizedItemId);
        if (id == null) {
            return false;
        }

        LootWhitelistConfig config = lootWhitelistConfig();
        if (!config.enabled) {
            return true;
        }
        if (!config.allowed_namespaces.contains(id.getNamespace())) {
            return false;
        }

        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (containsAny(path, config.blocked_item_keywords)) {
            return false;
        }

        String normalizedCategory = category == null ? "" : category.toLowerCase(Locale.ROOT);
        if ((Objects.equals(normalizedCategory, "bow")
                || Objects.equals(normalizedCategory, "crossbow")
                || Objects.equals(normalizedCategory, ITEM_TYPE_ARMOR))
                && !containsAny(path, TOOL_KEYWORDS)) {
            return true;
        }
        if (containsAny(path, TOOL_KEYWORDS)) {
            return false;
        }
        if (path.contains("axe") && !containsAny(path, AXE_WEAPON_HINTS)) {
            return false;
        }
        return !containsAny(path, config.blocked_item_keywords);
    }

    private static boolean isAllowedGrandiaConsumable(String itemId, String category) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null || !Objects.equals(id.getNamespace(), "grandia_dungeons")) {
            return false;
        }
        if (Objects.equals(itemId, "grandia_dungeons:cursed_shard")
                || Objects.equals(itemId, "grandia_dungeons:ankh")
                || Objects.equals(itemId, "grandia_dungeons:blessed_ankh")) {
            return false;
        }
        String path = id.getPath();
        List<String> removedPaths = List.of("stale_pie", "mushroom_stew", "cursed_berries");
        if (removedPaths.contains(path)) {
            return false;
        }
        // Еда допускается только из списка GrandiaItems.FOOD_TYPES.
        if (Objects.equals(category, "grandia_food") && !GrandiaItems.FOOD_TYPES.contains(path)) {
            return false;
        }

        LootWhitelistConfig config = lootWhitelistConfig();
        if (config.allowed_grandia_items.contains(itemId)) {
            return true;
        }

        String normalized = category == null ? "" : category.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "grandia_consumable",
                    "grandia_scroll",
                    "grandia_potion",
                    "grandia_runestone",
                    "grandia_seed",
                    "grandia_artifact",
                    "grandia_ring",
                    "grandia_material",
                    "grandia_wand",
                    "grandia_food",
                    "grandia_coins",
                    "grandia_keys" -> true;
            default -> false;
        };
    }

    private static boolean isToolItem(Item item, String path) {
        String normalized = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return item instanceof PickaxeItem
                || item instanceof ShovelItem
                || item instanceof HoeItem
                || containsAny(normalized, TOOL_KEYWORDS);
    }

    private static boolean isBlockedLootItem(Item item, ItemStack stack, String path) {
        String normalized = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (item instanceof BlockItem || isToolItem(item, normalized)) {
            return true;
        }
        if (normalized.contains("horse_armor")) {
            return true;
        }
        if (stack.has(DataComponents.FOOD)) {
            return true;
        }
        if (normalized.contains("axe") && !containsAny(normalized, AXE_WEAPON_HINTS)) {
            return item instanceof AxeItem || normalized.endsWith("_axe") || normalized.contains("_axe_");
        }
        return containsAny(normalized, lootWhitelistConfig().blocked_item_keywords);
    }

    private static int requiredFromPowerAndTier(double power, int tier, boolean weapon) {
        double normalized = weapon ? power : power * 1.35;
        int base = 10 + Math.max(0, tier - 1) * 2;
        int powerBonus = (int) Math.floor(Math.max(0.0, normalized - 4.0) / 2.0);
        return base + powerBonus;
    }

    private static boolean hasAttribute(ItemStack stack, Holder<Attribute> attribute) {
        return stack.getAttributeModifiers().modifiers().stream()
                .anyMatch(entry -> entry.attribute().equals(attribute));
    }

    private static double attributeValue(ItemStack stack, Holder<Attribute> attribute) {
        double total = 0.0;
        for (ItemAttributeModifiers.Entry entry : stack.getAttributeModifiers().modifiers()) {
            if (!entry.attribute().equals(attribute)) {
                continue;
            }
            AttributeModifier modifier = entry.modifier();
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                total += modifier.amount();
            }
        }
        return total;
    }

    private static String equipmentSlot(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem armor) {
            return slotName(armor.getEquipmentSlot());
        }
        String id = itemId(stack);
        if (id.contains("helmet")) return "helmet";
        if (id.contains("chestplate")) return "chestplate";
        if (id.contains("leggings")) return "leggings";
        if (id.contains("boots")) return "boots";
        return "";
    }

    private static String slotName(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            case FEET -> "boots";
            case MAINHAND -> "mainhand";
            case OFFHAND -> "offhand";
            case BODY -> "body";
        };
    }

    private static boolean containsAny(String text, List<String> hints) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (String hint : hints) {
            if (lower.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    private static int tierGuess(Rarity rarity, int score) {
        int rarityBonus = switch (rarity) {
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 3;
            default -> 0;
        };
        return Mth.clamp(1 + score / 4 + rarityBonus, 1, 6);
    }

    private static double weaponDamageMultiplier(int missing) {
        return Math.max(0.35, 1.0 - missing * 0.12);
    }

    private static double weaponAttackSpeedMultiplier(int missing) {
        return Math.max(0.45, 1.0 - missing * 0.08);
    }

    private static double armorMultiplier(int missing) {
        return Math.max(0.35, 1.0 - missing * 0.10);
    }

    private static int defaultRequiredStrength(int floor) {
        int block = Math.max(1, (Math.max(1, floor) - 1) / 5 + 1);
        return switch (block) {
            case 1 -> floor >= 4 ? 11 : 10;
            case 2 -> 11 + Math.min(2, Math.max(0, floor - 6) / 2);
            case 3 -> 13 + Math.min(2, Math.max(0, floor - 11) / 2);
            case 4 -> 15 + Math.min(2, Math.max(0, floor - 16) / 2);
            case 5 -> 17 + Math.min(2, Math.max(0, floor - 21) / 2);
            default -> 19 + Math.min(2, Math.max(0, floor - 26) / 2);
        };
    }

    private static int tierForRequired(int required) {
        if (required <= 11) return 1;
        if (required <= 13) return 2;
        if (required <= 15) return 3;
        if (required <= 17) return 4;
        if (required <= 19) return 5;
        return 6;
    }

    private static int minFloorForRequired(int required) {
        if (required <= 11) return 1;
        if (required <= 13) return 6;
        if (required <= 15) return 11;
        if (required <= 17) return 16;
        if (required <= 19) return 21;
        return 26;
    }

    /**
     * Плавный коэффициент качества этажа: от 1/30 на первом этаже до 1.0 с 30-го этажа.
     */
    private static double floorQuality(int floor) {
        return Mth.clamp(floor, 1, 30) / 30.0;
    }

    private static double consumableChance(String source, boolean strengthPotion) {
        return switch (normalizeSource(source)) {
            case "ordinary", "ordinary_mob" -> strengthPotion ? 0.006 : 0.01;
            case "elite" -> strengthPotion ? 0.025 : 0.035;
            case "miniboss" -> strengthPotion ? 0.14 : 0.20;
            case "boss" -> strengthPotion ? 0.28 : 0.35;
            case "gold_chest" -> strengthPotion ? 0.12 : 0.16;
            case "platinum_chest" -> strengthPotion ? 0.16 : 0.20;
            case "mimic" -> strengthPotion ? 0.09 : 0.12;
            default -> strengthPotion ? 0.08 : 0.11;
        };
    }

    private static String normalizeSource(String source) {
        if (source == null || source.isBlank()) return "normal_chest";
        String normalized = source.toLowerCase(Locale.ROOT);
        return Objects.equals(normalized, "ordinary") ? "ordinary_mob" : normalized;
    }

    private static StrengthConfig strengthConfig() {
        if (strengthConfig == null) {
            strengthConfig = readStrengthConfig();
        }
        return strengthConfig;
    }

    private static EquipmentLootConfig lootConfig() {
        if (lootConfig == null) {
            lootConfig = readLootConfig();
        }
        return lootConfig;
    }

    private static LootWhitelistConfig lootWhitelistConfig() {
        if (lootWhitelistConfig == null) {
            lootWhitelistConfig = readLootWhitelistConfig();
        }
        return lootWhitelistConfig;
    }

    private static ConsumableLootConfig consumableLootConfig() {
        if (consumableLootConfig == null) {
            consumableLootConfig = readConsumableLootConfig();
        }
        return consumableLootConfig;
    }

    private static IdentificationRulesConfig identificationRulesConfig() {
        if (identificationRulesConfig == null) {
            identificationRulesConfig = readIdentificationRulesConfig();
        }
        return identificationRulesConfig;
    }

    private static LootWhitelistConfig readLootWhitelistConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            LootWhitelistConfig config;
            if (Files.exists(LOOT_WHITELIST_CONFIG_FILE)) {
                config = GSON.fromJson(Files.readString(LOOT_WHITELIST_CONFIG_FILE, StandardCharsets.UTF_8), LootWhitelistConfig.class);
                if (config == null) {
                    config = defaultLootWhitelistConfig();
                }
            } else {
                config = defaultLootWhitelistConfig();
            }
            normalizeLootWhitelist(config);
            Files.writeString(LOOT_WHITELIST_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            return config;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read loot_whitelist.json. Using defaults.", exception);
            return defaultLootWhitelistConfig();
        }
    }

    private static ConsumableLootConfig readConsumableLootConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            ConsumableLootConfig config;
            if (Files.exists(CONSUMABLE_LOOT_CONFIG_FILE)) {
                String json = Files.readString(CONSUMABLE_LOOT_CONFIG_FILE, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, ConsumableLootConfig.class);
                if (config == null) {
                    config = defaultConsumableLootConfig();
                }
            } else {
                config = defaultConsumableLootConfig();
            }
            if (config.items == null) {
                config.items = new LinkedHashMap<>();
            }
            normalizeConsumableStructuredPools(config);
            defaultConsumableLootConfig().items.forEach(config.items::putIfAbsent);
            // Iterate over a copy so entries can be removed from the live map
            for (var entry : new ArrayList<>(config.items.entrySet())) {
                if (!isAllowedGrandiaConsumable(entry.getKey(), entry.getValue().loot_category)) {
                    config.items.remove(entry.getKey());
                    GrandiaDungeons.LOGGER.debug("[Grandia] Removed cursed shard from loot pool: {}", entry.getKey());
                }
            }
            GrandiaDungeons.LOGGER.debug("[Grandia] Scroll pool loaded: {}", poolTypes(config.scrolls == null ? List.of() : config.scrolls.random_pool));
            GrandiaDungeons.LOGGER.debug("[Grandia] Potion pool loaded: {}", poolTypes(config.potions == null ? List.of() : config.potions.random_pool));
            Files.writeString(CONSUMABLE_LOOT_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            return config;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read consumable_loot.json. Using defaults.", exception);
            return defaultConsumableLootConfig();
        }
    }

    private static IdentificationRulesConfig readIdentificationRulesConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            IdentificationRulesConfig config;
            if (Files.exists(IDENTIFICATION_RULES_FILE)) {
                String json = Files.readString(IDENTIFICATION_RULES_FILE, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, IdentificationRulesConfig.class);
                if (config == null) {
                    config = defaultIdentificationRulesConfig();
                }
            } else {
                config = defaultIdentificationRulesConfig();
            }
            Files.writeString(IDENTIFICATION_RULES_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            return config;
        } catch (IOException | RuntimeException exception) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read identification_rules.json. Using defaults.", exception);
            return defaultIdentificationRulesConfig();
        }
    }

    private static StrengthConfig readStrengthConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            StrengthConfig config;
            if (Files.notExists(STRENGTH_CONFIG_FILE)) {
                config = defaultStrengthConfig();
            } else {
                String json = Files.readString(STRENGTH_CONFIG_FILE, StandardCharsets.UTF_8);
                config = GSON.fromJson(json, StrengthConfig.class);
                if (config == null) {
                    config = defaultStrengthConfig();
                }
                if (config.items == null) {
                    config.items = new LinkedHashMap<>();
                }
            }
            mergeDefaults(config);
            if (config.auto_generate_missing) {
                List<EquipmentInfo> equipment = readDumpEquipment();
                if (equipment.isEmpty()) {
                    equipment = scanEquipment("");
                }
                int added = addMissingStrengthEntries(config, equipment);
                if (added > 0 || Files.notExists(STRENGTH_CONFIG_FILE)) {
                    writeStrengthConfig(config);
                }
            } else if (Files.notExists(STRENGTH_CONFIG_FILE)) {
                writeStrengthConfig(config);
            }
            return config;
        } catch (IOException | RuntimeException e) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read equipment_strength.json. Using defaults.", e);
            return defaultStrengthConfig();
        }
    }

    private static void writeStrengthConfig(StrengthConfig config) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        Files.writeString(STRENGTH_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
    }

    private static EquipmentLootConfig readLootConfig() {
        try {
            Files.createDirectories(CONFIG_DIR);
            if (Files.notExists(LOOT_CONFIG_FILE)) {
                EquipmentLootConfig defaults = defaultLootConfig();
                Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(defaults), StandardCharsets.UTF_8);
                return defaults;
            }

            JsonObject root = JsonParser.parseString(Files.readString(LOOT_CONFIG_FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without "enabled" or "sources" is in an older layout and is replaced by the defaults
            if (!root.has("enabled") && !root.has("sources")) {
                EquipmentLootConfig migrated = defaultLootConfig();
                Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(migrated), StandardCharsets.UTF_8);
                return migrated;
            }

            EquipmentLootConfig config = GSON.fromJson(root, EquipmentLootConfig.class);
            if (config == null) {
                return defaultLootConfig();
            }
            if (config.sources == null || config.sources.isEmpty()) {
                config.sources = defaultLootConfig().sources;
            }
            if (config.items == null) {
                config.items = new LinkedHashMap<>();
            }
            int removed = removeForbiddenLootEntries(config);
            if (removed > 0) {
                Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
            }
            return config;
        } catch (IOException | RuntimeException e) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Failed to read equipment_loot.json. Using defaults.", e);
            return defaultLootConfig();
        }
    }

    private static void writeLootConfig(EquipmentLootConfig config) throws IOException {
        Files.createDirectories(CONFIG_DIR);
        Files.writeString(LOOT_CONFIG_FILE, GSON.toJson(config), StandardCharsets.UTF_8);
    }

    private static StrengthConfig defaultStrengthConfig() {
        StrengthConfig config = new StrengthConfig();

        addStrength(config, "minecraft:wooden_sword", "weapon", 10, 1, 1, 5);
        addStrength(config, "minecraft:stone_sword", "weapon", 11, 1, 1, 10);
        addStrength(config, "minecraft:iron_sword", "weapon", 13, 2, 6, 15);
        addStrength(config, "minecraft:diamond_sword", "weapon", 17, 4, 16, 30);

        addStrength(config, "minecraft:leather_helmet", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:leather_chestplate", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:leather_leggings", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:leather_boots", "armor", 10, 1, 1, 5);
        addStrength(config, "minecraft:iron_helmet", "armor", 12, 2, 6, 15);
        addStrength(config, "minecraft:iron_chestplate", "armor", 13, 2, 6, 15);
        addStrength(config, "minecraft:iron_leggings", "armor", 13, 2, 6, 15);
        addStrength(config, "minecraft:iron_boots", "armor", 12, 2, 6, 15);
        addStrength(config, "minecraft:diamond_helmet", "armor", 17, 4, 16, 30);
        addStrength(config, "minecraft:diamond_chestplate", "armor", 17, 4, 16, 30);
        addStrength(config, "minecraft:diamond_leggings", "armor", 17, 4, 16, 30);
        addStrength(config, "minecraft:diamond_boots", "armor", 17, 4, 16, 30);
        return config;
    }

    private static void mergeDefaults(StrengthConfig config) {
        StrengthConfig defaults = defaultStrengthConfig();
        for (var entry : defaults.items.entrySet()) {
            config.items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    private static void addStrength(StrengthConfig config, String item, String type, int required, int tier,
                                    int minFloor, int maxFloor) {
        StrengthEntry entry = new StrengthEntry();
        entry.type = type;
        entry.required_strength = required;
        entry.base_required_strength = required;
        entry.loot_category = type;
        entry.tier = tier;
        entry.min_floor = minFloor;
        entry.max_floor = maxFloor;
        entry.loot_enabled = true;
        config.items.put(item, entry);
    }

    private static EquipmentLootConfig defaultLootConfig() {
        EquipmentLootConfig config = new EquipmentLootConfig();

        config.sources.put("normal_chest", source(0.060D, 0));
        config.sources.put("gold_chest", source(0.125D, 1));
        config.sources.put("platinum_chest", source(0.235D, 2));
        config.sources.put("ordinary_mob", source(0.018D, 0));
        config.sources.put("elite", source(0.072D, 1));
        config.sources.put("miniboss", source(0.200D, 2));
        config.sources.put("boss", source(0.450D, 3));
        config.sources.put("mimic", source(0.110D, 1));
        addMissingLootEntries(config, defaultStrengthConfig());

        return config;
    }

    private static LootWhitelistConfig defaultLootWhitelistConfig() {
        LootWhitelistConfig config = new LootWhitelistConfig();
        config.allowed_namespaces = new ArrayList<>(WEAPON_MODS);
        config.allowed_namespaces.add("grandia_dungeons");
        config.allowed_namespaces.add("minecraft");
        config.allowed_namespaces.add("mobcompack");
        config.allowed_namespaces.add("simplycataclysm");
        config.blocked_item_keywords = new ArrayList<>(BLOCKED_LOOT_KEYWORDS);
        config.allowed_weapon_keywords = new ArrayList<>(WEAPON_HINTS);
        config.allowed_grandia_items = new ArrayList<>(List.of(
                "grandia_dungeons:cursed_coin",
                "grandia_dungeons:dungeon_key",
                "grandia_dungeons:golden_key",
                "grandia_dungeons:platinum_key",
                "grandia_dungeons:scroll_of_upgrade",
                "grandia_dungeons:scroll_of_identification",
                "grandia_dungeons:scroll_of_remove_curse",
                "grandia_dungeons:strength_potion",
                "grandia_dungeons:rune_of_identification"
        ));
        for (String type : allGrandiaLootTypes()) {
            config.allowed_grandia_items.add("grandia_dungeons:" + type);
        }
        return config;
    }

    private static void normalizeLootWhitelist(LootWhitelistConfig config) {
        if (config.allowed_namespaces == null) {
            config.allowed_namespaces = new ArrayList<>();
        }
        for (String namespace : defaultLootWhitelistConfig().allowed_namespaces) {
            if (!config.allowed_namespaces.contains(namespace)) {
                config.allowed_namespaces.add(namespace);
            }
        }
        if (config.blocked_item_keywords == null || config.blocked_item_keywords.isEmpty()) {
            config.blocked_item_keywords = new ArrayList<>(BLOCKED_LOOT_KEYWORDS);
        } else {
            for (String keyword : BLOCKED_LOOT_KEYWORDS) {
                if (!config.blocked_item_keywords.contains(keyword)) {
                    config.blocked_item_keywords.add(keyword);
                }
            }
        }
        if (config.allowed_weapon_keywords == null || config.allowed_weapon_keywords.isEmpty()) {
            config.allowed_weapon_keywords = new ArrayList<>(WEAPON_HINTS);
        } else {
            for (String keyword : WEAPON_HINTS) {
                if (!config.allowed_weapon_keywords.contains(keyword)) {
                    config.allowed_weapon_keywords.add(keyword);
                }
            }
        }
        if (config.allowed_grandia_items == null || config.allowed_grandia_items.isEmpty()) {
            config.allowed_grandia_items = defaultLootWhitelistConfig().allowed_grandia_items;
        } else {
            config.allowed_grandia_items.remove("grandia_dungeons:cursed_shard");
            config.allowed_grandia_items.remove("grandia_dungeons:ankh");
            config.allowed_grandia_items.remove("grandia_dungeons:blessed_ankh");
            for (String item : defaultLootWhitelistConfig().allowed_grandia_items) {
                if (!config.allowed_grandia_items.contains(item)) {
                    config.allowed_grandia_items.add(item);
                }
            }
        }
    }

    private static ConsumableLootConfig defaultConsumableLootConfig() {
        ConsumableLootConfig config = new ConsumableLootConfig();

        config.scrolls.guaranteed_budget.put("scroll_of_upgrade", budget(4, 7));
        addPool(config.scrolls.random_pool, "scroll_of_identification", 20);
        addPool(config.scrolls.random_pool, "scroll_of_remove_curse", 12);
        addPool(config.scrolls.random_pool, "scroll_of_mapping", 10);
        addPool(config.scrolls.random_pool, "scroll_of_magic_mapping", 8);
        addPool(config.scrolls.random_pool, "scroll_of_teleportation", 8);
        addPool(config.scrolls.random_pool, "scroll_of_recharging", 8);
        addPool(config.scrolls.random_pool, "scroll_of_rage", 6);
        addPool(config.scrolls.random_pool, "scroll_of_lullaby", 6);
        addPool(config.scrolls.random_pool, "scroll_of_mirror_image", 6);

        config.potions.guaranteed_budget.put("potion_of_strength", budget(1, 2));
        addPool(config.potions.random_pool, "potion_of_healing", 20);
        addPool(config.potions.random_pool, "potion_of_haste", 10);
        addPool(config.potions.random_pool, "potion_of_invisibility", 8);
        addPool(config.potions.random_pool, "potion_of_mind_vision", 8);
        addPool(config.potions.random_pool, "potion_of_toxic_gas", 6);
        addPool(config.potions.random_pool, "potion_of_fire", 6);
        addPool(config.potions.random_pool, "potion_of_frost", 6);
        addPool(config.potions.random_pool, "potion_of_purity", 8);
        addPool(config.potions.random_pool, "potion_of_experience", 4);

        addConsumable(config, "grandia_dungeons:cursed_coin", "grandia_coins", 100, true);
        addConsumable(config, "grandia_dungeons:dungeon_key", "grandia_keys", 20, true);
        addConsumable(config, "grandia_dungeons:golden_key", "grandia_keys", 8, true);
        addConsumable(config, "grandia_dungeons:platinum_key", "grandia_keys", 4, true);
        addConsumable(config, "grandia_dungeons:scroll_of_upgrade", "grandia_scroll", 12, true);
        addConsumable(config, "grandia_dungeons:scroll_of_identification", "grandia_scroll", 7, true);
        addConsumable(config, "grandia_dungeons:scroll_of_remove_curse", "grandia_scroll", 5, true);
        addConsumable(config, "grandia_dungeons:potion_of_strength", "grandia_potion", 8, true);
        addConsumable(config, "grandia_dungeons:rune_of_identification", "grandia_runestone", 4, true);

        for (String type : GrandiaItems.POTION_TYPES) {
            if (!Objects.equals(type, "potion_of_strength")) {
                addConsumable(config, "grandia_dungeons:" + type, "grandia_potion", 5, true);
            }
        }
        for (String type : GrandiaItems.SCROLL_TYPES) {
            if (!config.items.containsKey("grandia_dungeons:" + type)) {
                addConsumable(config, "grandia_dungeons:" + type, "grandia_scroll", 5, true);
            }
        }
        for (String type : GrandiaItems.RUNE_TYPES) {
            if (!config.items.containsKey("grandia_dungeons:" + type)) {
                addConsumable(config, "grandia_dungeons:" + type, "grandia_runestone", 3, true);
            }
        }
        for (String type : GrandiaItems.SEED_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_seed", 4, true);
        }
        for (String type : GrandiaItems.FOOD_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_food", 8, true);
        }
        for (String type : GrandiaItems.RING_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_ring", 2, true);
        }
        for (String type : GrandiaItems.WAND_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_wand", 2, true);
        }
        for (String type : GrandiaItems.ARTIFACT_TYPES) {
            addConsumable(config, "grandia_dungeons:" + type, "grandia_artifact", 1, true);
        }

        return config;
    }

    private static void normalizeConsumableStructuredPools(ConsumableLootConfig config) {
        ConsumableLootConfig defaults = defaultConsumableLootConfig();
        if (config.scrolls == null) {
            config.scrolls = defaults.scrolls;
        } else {
            if (config.scrolls.guaranteed_budget == null || config.scrolls.guaranteed_budget.isEmpty()) {
                config.scrolls.guaranteed_budget = defaults.scrolls.guaranteed_budget;
            }
            if (config.scrolls.random_pool != null && !config.scrolls.random_pool.isEmpty()) {
                mergePoolDefaults(config.scrolls.random_pool, defaults.scrolls.random_pool);
            } else {
                config.scrolls.random_pool = defaults.scrolls.random_pool;
            }
        }
        if (config.potions == null) {
            config.potions = defaults.potions;
        } else {
            if (config.potions.guaranteed_budget == null || config.potions.guaranteed_budget.isEmpty()) {
                config.potions.guaranteed_budget = defaults.potions.guaranteed_budget;
            }
            if (config.potions.random_pool != null && !config.potions.random_pool.isEmpty()) {
                mergePoolDefaults(config.potions.random_pool, defaults.potions.random_pool);
            } else {
                config.potions.random_pool = defaults.potions.random_pool;
            }
        }
        sanitizeRandomPool(config.scrolls.random_pool);
        sanitizeRandomPool(config.potions.random_pool);
        normalizeBudget(config.scrolls.guaranteed_budget, "scroll_of_upgrade", 4, 7);
        normalizeBudget(config.potions.guaranteed_budget, "potion_of_strength", 1, 2);
    }

    private static void sanitizeRandomPool(List<RandomPoolEntry> pool) {
        if (pool == null) {
            return;
        }
        // Budget-only and unknown types never belong in the random pool
        pool.removeIf(candidate -> candidate == null || candidate.type == null || candidate.type.isBlank()
                || candidate.weight <= 0 || isBudgetOnlyConsumable(candidate.type)
                || GrandiaItems.itemByType(candidate.type) == null);
        for (RandomPoolEntry entry : pool) {
            entry.weight = Math.min(entry.weight, 100);
        }
    }

    private static void normalizeBudget(Map<String, BudgetEntry> budgets, String type, int min, int max) {
        if (budgets == null) {
            return;
        }
        BudgetEntry entry = budgets.get(type);
        if (entry == null) {
            budgets.put(type, budget(min, max));
            return;
        }
        entry.per_5_floors_min = min;
        entry.per_5_floors_max = max;
    }

    private static void mergePoolDefaults(List<RandomPoolEntry> pool, List<RandomPoolEntry> defaults) {
        List<String> present = pool.stream().filter(candidate -> candidate != null && candidate.type != null)
                .map(candidate -> candidate.type).toList();
        for (RandomPoolEntry entry : defaults) {
            if (!present.contains(entry.type)) {
                pool.add(entry);
            }
        }
    }

    private static BudgetEntry budget(int min, int max) {
        BudgetEntry entry = new BudgetEntry();
        entry.per_5_floors_min = min;
        entry.per_5_floors_max = max;
        return entry;
    }

    private static void addPool(List<RandomPoolEntry> pool, String type, int weight) {
        RandomPoolEntry entry = new RandomPoolEntry();
        entry.type = type;
        entry.weight = weight;
        pool.add(entry);
    }

    private static List<String> poolTypes(List<RandomPoolEntry> pool) {
        return pool.stream().filter(entry -> entry != null && entry.type != null && !entry.type.isBlank())
                .map(entry -> entry.type).toList();
    }

    private static List<String> allGrandiaLootTypes() {
        List<String> types = new ArrayList<>();
        types.addAll(GrandiaItems.POTION_TYPES);
        types.addAll(GrandiaItems.SCROLL_TYPES);
        types.addAll(GrandiaItems.RUNE_TYPES);
        types.addAll(GrandiaItems.SEED_TYPES);
        types.addAll(GrandiaItems.FOOD_TYPES);
        types.addAll(GrandiaItems.RING_TYPES);
        types.addAll(GrandiaItems.WAND_TYPES);
        types.addAll(GrandiaItems.ARTIFACT_TYPES);
        return types;
    }

    private static IdentificationRulesConfig defaultIdentificationRulesConfig() {
        return new IdentificationRulesConfig();
    }

    private static void addConsumable(ConsumableLootConfig config, String item, String category, int weight,
            boolean enabled) {
        ConsumableLootEntry entry = new ConsumableLootEntry();
        entry.item = item;
        entry.loot_category = category;
        entry.weight = weight;
        entry.loot_enabled = enabled;
        config.items.put(item, entry);
    }

    private static SourceLoot source(double chance, int tierBonus) {
        SourceLoot source = new SourceLoot();
        source.equipment_chance = chance;
        source.tier_bonus = tierBonus;
        return source;
    }

    private static String normalizedType(StrengthEntry entry) {
        return entry != null && entry.type != null ? entry.type.toLowerCase(Locale.ROOT) : "";
    }

    private static boolean isWeaponType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "weapon", "bow", "crossbow", "staff", "dagger", "longsword" -> true;
            default -> false;
        };
    }

    private static boolean isCombatEquipmentType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return isWeaponType(normalized)
                || Objects.equals(normalized, "wand")
                || Objects.equals(normalized, "grimoire");
    }

    private static boolean isCombatItem(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() instanceof ArmorItem || isExplicitNonCombatUtility(stack) || isRingStack(stack) || isArtifactStack(stack)) {
            return false;
        }
        if (isWandStack(stack) || isGrimoireStack(stack)) return true;
        return isCombatEquipmentType(typeFor(stack));
    }

    private static boolean isExplicitNonCombatUtility(ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        if (customTag(stack).getBoolean("grandia_utility_item")) {
            return true;
        }
        if (stack.is(GrandiaItems.DEW_FLASK.get()) || stack.is(GrandiaItems.WATERSKIN.get())) {
            return true;
        }
        if (GrandiaItems.isBackpack(stack.getItem()) || stack.is(GrandiaItems.SEED_BAG.get())
                || stack.is(GrandiaItems.WAND_BAG.get()) || stack.is(GrandiaItems.RING_ARTIFACT_BAG.get())
                || stack.is(GrandiaItems.ARMOR_WEAPON_BAG.get())
                || stack.is(GrandiaItems.SCROLL_BAG.get()) || stack.is(GrandiaItems.POTION_BAG.get())) {
            return true;
        }
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        String group = GrandiaItems.groupForType(type);
        if (!group.isBlank()
                && !Objects.equals(group, "wand")
                && !Objects.equals(group, "grimoire")) {
            return true;
        }
        return stack.is(GrandiaItems.CURSED_COIN.get())
                || stack.is(GrandiaItems.CURSED_SHARD.get())
                || stack.is(GrandiaItems.DEW_DROP.get())
                || stack.is(GrandiaItems.DUNGEON_CORE.get())
                || stack.is(GrandiaItems.DUNGEON_KEY.get())
                || stack.is(GrandiaItems.GOLDEN_KEY.get())
                || stack.is(GrandiaItems.PLATINUM_KEY.get())
                || stack.is(GrandiaItems.ANKH.get())
                || stack.is(GrandiaItems.BLESSED_ANKH.get());
    }

    private static boolean isArmorType(String type) {
        return Objects.equals(type == null ? "" : type.toLowerCase(Locale.ROOT), "armor");
    }

    private static boolean hasVanillaBindingCurse(ItemStack stack) {
        if (stack.isEmpty() || !stack.isEnchanted()) return false;
        for (Holder<Enchantment> holder : stack.getEnchantments().keySet()) {
            if (holder.is(Enchantments.BINDING_CURSE)) return true;
        }
        return false;
    }

    private static boolean isGrandiaArmorStack(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem)) {
            return false;
        }
        return isGrandiaLoot(stack) || isArmorType(typeFor(stack));
    }

    private static boolean isGrandiaAccessoryType(String type) {
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return Objects.equals(normalized, "ring")
                || Objects.equals(normalized, "wand")
                || Objects.equals(normalized, "artifact")
                || Objects.equals(normalized, "grimoire");
    }

    private static boolean isPlayerUpgradeableTarget(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (isRingStack(stack) || isWandStack(stack) || isArtifactStack(stack) || isGrimoireStack(stack)) {
            return true;
        }
        String type = typeFor(stack);
        return isGrandiaLoot(stack) && (isWeaponType(type) || isArmorType(type));
    }

    private static boolean ignoresStrengthRequirement(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).getBoolean("grandia_ignore_strength_requirement");
    }

    private static StrengthEntry copyEntry(StrengthEntry source) {
        StrengthEntry copy = new StrengthEntry();
        copy.type = source.type;
        copy.required_strength = source.required_strength;
        copy.base_required_strength = source.baseRequired();
        copy.loot_category = source.loot_category;
        copy.tier = source.tier;
        copy.min_floor = source.min_floor;
        copy.max_floor = source.max_floor;
        copy.loot_enabled = source.loot_enabled;
        return copy;
    }

    private static ItemStack starterItem(List<String> preferredModids, List<String> hints, String fallbackId) {
        List<EquipmentInfo> equipment = readDumpEquipment();
        EquipmentInfo best = null;
        int bestScore = Integer.MIN_VALUE;
        for (EquipmentInfo info : equipment) {
            if (info != null && info.is_weapon) {
                String haystack = (info.id + " " + info.display_name).toLowerCase(Locale.ROOT);
                if (!containsAny(haystack, hints)) {
                    continue;
                }
                // Prefer weapons from the listed mods, then low tiers and low base damage
                int score = 100;
                int modIndex = preferredModids.indexOf(info.modid);
                if (modIndex >= 0) {
                    score += 80 - modIndex * 8;
                }
                score -= Math.max(0, info.tier_guess - 1) * 12;
                score -= Math.max(0, (int) Math.round(info.base_damage) - 4) * 3;
                if (score > bestScore) {
                    bestScore = score;
                    best = info;
                }
            }
        }
        String idText = best != null && isValidStarterWeapon(best.id) ? best.id : fallbackId;
        if (best != null && !Objects.equals(idText, best.id)) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon candidate rejected: item={}, reason=not_weapon",
                    best.id);
        }
        if (idText != null && !idText.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new)
                    .orElse(ItemStack.EMPTY);
            if (!stack.isEmpty() && !isValidStarterWeapon(itemId(stack))) {
                GrandiaDungeons.LOGGER.debug("[Grandia] Starter weapon candidate rejected: item={}, reason=not_weapon",
                        itemId(stack));
                ResourceLocation fallback = ResourceLocation.tryParse(fallbackId);
                if (fallback != null) {
                    stack = BuiltInRegistries.ITEM.getOptional(fallback).map(ItemStack::new)
                            .orElse(ItemStack.EMPTY);
                }
            }
            return stack;
        }
        return ItemStack.EMPTY;
    }

    private static boolean isValidStarterWeapon(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            return false;
        }
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || item.get() == Items.AIR) {
            return false;
        }
        EquipmentInfo info = inspectItem(idText, item.get());
        if (info == null || !info.is_weapon || info.is_armor) {
            return false;
        }
        String category = lootCategory(info);
        return isWeaponType(category) && isAllowedByWhitelist(idText, category);
    }

    private static String typeForTaggedOrConfigured(ItemStack stack) {
        String tagged = customTag(stack).getString("grandia_equipment_type");
        if (!tagged.isBlank()) {
            return tagged.toLowerCase(Locale.ROOT);
        }
        return normalizedType(strengthConfig().items.get(itemId(stack)));
    }

    private static void markUnbreakable(ItemStack stack) {
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
    }

    private static void dyeLeatherBlack(ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem) {
            // 0x101010, near-black
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(1052688, false));
        }
    }

    private static CompoundTag customTag(ItemStack stack) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void setCustomTag(ItemStack stack, CompoundTag tag) {
        if (!stack.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    private static void putInt(ItemStack stack, String key, int value) {
        CompoundTag tag = customTag(stack);
        tag.putInt(key, value);
        setCustomTag(stack, tag);
    }

    private static void putBoolean(ItemStack stack, String key, boolean value) {
        CompoundTag tag = customTag(stack);
        tag.putBoolean(key, value);
        setCustomTag(stack, tag);
    }

    private static void putString(ItemStack stack, String key, String value) {
        CompoundTag tag = customTag(stack);
        tag.putString(key, value == null ? "" : value);
        setCustomTag(stack, tag);
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static void drop(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack stack) {
        if (player != null) {
            giveOrDrop(player, stack);
            return;
        }
        drop(level, pos, stack);
    }

    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, stack));
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    private static void removeStarterItems(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (customTag(player.getInventory().getItem(slot)).getBoolean("grandia_starter_item")) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        player.getInventory().setChanged();
    }

    private static final class ConsumableGroupConfig {
        Map<String, BudgetEntry> guaranteed_budget = new LinkedHashMap<>();
        List<RandomPoolEntry> random_pool = new ArrayList<>();
    }

    private static final class BudgetEntry {
        int per_5_floors_min = 0;
        int per_5_floors_max = 0;
    }

}
