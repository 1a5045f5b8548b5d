/*
 * Declares the mod's items on one DeferredRegister for the grandia_dungeons namespace and maps
 * string type keys to those items. Static fields are initialised top to bottom: ITEMS first, then
 * each DeferredItem, then the type lists, and finally ITEM_BY_TYPE, which reads the DeferredItem
 * fields already set above it. register(bus) hands the register to the mod event bus. Only after
 * the registry event has run do the DeferredItem holders yield real Item instances, and itemByType
 * and the backpack and ankh helpers depend on those instances. groupForType classifies a key by
 * membership in the type lists, while itemByType resolves a key through the map, so a new type has
 * to be added to both.
 */
package ru.rensafen.dungeons.registry;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import ru.rensafen.dungeons.item.BlessedAnkhItem;
import ru.rensafen.dungeons.item.DewFlaskItem;
import ru.rensafen.dungeons.item.GrandiaFoodItem;
import ru.rensafen.dungeons.item.GrandiaGrimoireItem;
import ru.rensafen.dungeons.item.GrandiaPotionItem;
import ru.rensafen.dungeons.item.GrandiaRuneItem;
import ru.rensafen.dungeons.item.GrandiaScrollItem;
import ru.rensafen.dungeons.item.GrandiaSeedItem;
import ru.rensafen.dungeons.item.GrandiaTypedItem;
import ru.rensafen.dungeons.item.GrandiaWandItem;
import ru.rensafen.dungeons.item.RuneOfIdentificationItem;
import ru.rensafen.dungeons.item.ScrollOfIdentificationItem;
import ru.rensafen.dungeons.item.ScrollOfRemoveCurseItem;
import ru.rensafen.dungeons.item.ScrollOfUpgradeItem;
import ru.rensafen.dungeons.item.StrengthPotionItem;

public final class GrandiaItems {
    /**
     * This must stay the first static field, because every field initialiser below calls ITEMS and
     * Java runs static initialisers in textual order. A field placed above it would see null and
     * throw NullPointerException during class initialisation. The namespace string prefixes every
     * registry id, so dungeon_core becomes grandia_dungeons:dungeon_core.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("grandia_dungeons");

    /**
     * registerSimpleItem builds a plain Item with no subclass, carrying only its stack size and
     * rarity. Code can recognise such items only by comparing against the holder's get(), as
     * isAnkh and isBackpack do.
     */
    public static final DeferredItem<Item> DUNGEON_CORE = ITEMS.registerSimpleItem("dungeon_core", new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
    public static final DeferredItem<Item> CURSED_SHARD = ITEMS.registerSimpleItem("cursed_shard", new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> CURSED_COIN = ITEMS.registerSimpleItem("cursed_coin", new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> DEW_DROP = ITEMS.registerSimpleItem("dew_drop", new Item.Properties().stacksTo(64).rarity(Rarity.COMMON));
    /**
     * Registering with a supplier defers construction: the lambda runs only when the registry
     * event fires, so no DewFlaskItem exists at class load. The field is still typed
     * DeferredItem<Item>, so callers must cast to reach DewFlaskItem methods.
     */
    public static final DeferredItem<Item> DEW_FLASK = ITEMS.register("dew_flask", () -> new DewFlaskItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> DUNGEON_KEY = ITEMS.registerSimpleItem("dungeon_key", new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> GOLDEN_KEY = ITEMS.registerSimpleItem("golden_key", new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
    public static final DeferredItem<Item> PLATINUM_KEY = ITEMS.registerSimpleItem("platinum_key", new Item.Properties().stacksTo(16).rarity(Rarity.EPIC));
    /**
     * ANKH is a plain item while BLESSED_ANKH has its own class; isAnkh counts both as ankhs.
     */
    public static final DeferredItem<Item> ANKH = ITEMS.registerSimpleItem("ankh", new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final DeferredItem<Item> BLESSED_ANKH = ITEMS.register("blessed_ankh", () -> new BlessedAnkhItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * STRENGTH_POTION, with id strength_potion, is its own item with a dedicated class. The key
     * strength_potion, however, resolves in itemByType to POTION_OF_STRENGTH, and groupForType
     * classifies it as potion.
     */
    public static final DeferredItem<Item> STRENGTH_POTION = ITEMS.register("strength_potion", () -> new StrengthPotionItem(new Item.Properties().stacksTo(64).rarity(Rarity.RARE)));
    /**
     * These three scrolls use dedicated classes rather than GrandiaScrollItem. scroll_of_upgrade
     * gets Rarity.RARE, whereas every scroll() call below passes UNCOMMON.
     */
    public static final DeferredItem<Item> SCROLL_OF_UPGRADE = ITEMS.register("scroll_of_upgrade", () -> new ScrollOfUpgradeItem(new Item.Properties().stacksTo(64).rarity(Rarity.RARE)));
    public static final DeferredItem<Item> SCROLL_OF_IDENTIFICATION = ITEMS.register("scroll_of_identification", () -> new ScrollOfIdentificationItem(new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> SCROLL_OF_REMOVE_CURSE = ITEMS.register("scroll_of_remove_curse", () -> new ScrollOfRemoveCurseItem(new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON)));
    /**
     * This rune has the same stack size and rarity that rune() gives, but its own class instead of
     * GrandiaRuneItem.
     */
    public static final DeferredItem<Item> RUNE_OF_IDENTIFICATION = ITEMS.register("rune_of_identification", () -> new RuneOfIdentificationItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * It is written out rather than going through potion(), but it builds exactly what
     * potion("potion_of_strength", Rarity.RARE) would: a GrandiaPotionItem whose type key equals
     * its registry id.
     */
    public static final DeferredItem<Item> POTION_OF_STRENGTH = ITEMS.register("potion_of_strength", () -> new GrandiaPotionItem("potion_of_strength", new Item.Properties().stacksTo(64).rarity(Rarity.RARE)));
    /**
     * potion() passes one string as both the registry id and the item's type key, so those two
     * always coincide. POTION_TYPES and ITEM_BY_TYPE spell the key again separately, so renaming a
     * potion means changing it in all three places.
     */
    public static final DeferredItem<Item> POTION_OF_HEALING = potion("potion_of_healing", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_HASTE = potion("potion_of_haste", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_INVISIBILITY = potion("potion_of_invisibility", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_MIND_VISION = potion("potion_of_mind_vision", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_TOXIC_GAS = potion("potion_of_toxic_gas", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_FIRE = potion("potion_of_fire", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_FROST = potion("potion_of_frost", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_PURITY = potion("potion_of_purity", Rarity.UNCOMMON);
    public static final DeferredItem<Item> POTION_OF_EXPERIENCE = potion("potion_of_experience", Rarity.RARE);

    /**
     * Scrolls from scroll() stack to 64 like potions, and all seven here pass UNCOMMON.
     */
    public static final DeferredItem<Item> SCROLL_OF_MAPPING = scroll("scroll_of_mapping", Rarity.UNCOMMON);
    public static final DeferredItem<Item> SCROLL_OF_MAGIC_MAPPING = scroll("scroll_of_magic_mapping", Rarity.UNCOMMON);
    public static final DeferredItem<Item> SCROLL_OF_TELEPORTATION = scroll("scroll_of_teleportation", Rarity.UNCOMMON);
    public static final DeferredItem<Item> SCROLL_OF_RECHARGING = scroll("scroll_of_recharging", Rarity.UNCOMMON);
    public static final DeferredItem<Item> SCROLL_OF_RAGE = scroll("scroll_of_rage", Rarity.UNCOMMON);
    public static final DeferredItem<Item> SCROLL_OF_LULLABY = scroll("scroll_of_lullaby", Rarity.UNCOMMON);
    public static final DeferredItem<Item> SCROLL_OF_MIRROR_IMAGE = scroll("scroll_of_mirror_image", Rarity.UNCOMMON);

    /**
     * Runes from rune() are fixed at 16 per stack and UNCOMMON. rune_of_identification is not
     * built here because it has its own class above.
     */
    public static final DeferredItem<Item> RUNE_OF_REMOVE_CURSE = rune("rune_of_remove_curse");
    public static final DeferredItem<Item> RUNE_OF_UPGRADE = rune("rune_of_upgrade");
    public static final DeferredItem<Item> RUNE_OF_MAPPING = rune("rune_of_mapping");
    public static final DeferredItem<Item> RUNE_OF_BLINK = rune("rune_of_blink");
    public static final DeferredItem<Item> RUNE_OF_SHIELDING = rune("rune_of_shielding");
    public static final DeferredItem<Item> RUNE_OF_FIRE = rune("rune_of_fire");
    public static final DeferredItem<Item> RUNE_OF_FROST = rune("rune_of_frost");
    public static final DeferredItem<Item> RUNE_OF_POISON = rune("rune_of_poison");
    public static final DeferredItem<Item> RUNE_OF_RECHARGE = rune("rune_of_recharge");

    /**
     * Seeds stack to 16 and are COMMON; each of these ten keys also appears in SEED_TYPES and
     * ITEM_BY_TYPE.
     */
    public static final DeferredItem<Item> SEED_OF_HEALING = seed("seed_of_healing");
    public static final DeferredItem<Item> SEED_OF_STRENGTH = seed("seed_of_strength");
    public static final DeferredItem<Item> SEED_OF_FIRE = seed("seed_of_fire");
    public static final DeferredItem<Item> SEED_OF_FROST = seed("seed_of_frost");
    public static final DeferredItem<Item> SEED_OF_POISON = seed("seed_of_poison");
    public static final DeferredItem<Item> SEED_OF_HASTE = seed("seed_of_haste");
    public static final DeferredItem<Item> SEED_OF_INVISIBILITY = seed("seed_of_invisibility");
    public static final DeferredItem<Item> SEED_OF_MIND_VISION = seed("seed_of_mind_vision");
    public static final DeferredItem<Item> SEED_OF_PURITY = seed("seed_of_purity");
    public static final DeferredItem<Item> SEED_OF_DECAY = seed("seed_of_decay");

    /**
     * Wands are single-stack RARE GrandiaWandItem instances that carry their registry id as their
     * type key.
     */
    public static final DeferredItem<Item> WAND_OF_MAGIC_MISSILE = wand("wand_of_magic_missile");
    public static final DeferredItem<Item> WAND_OF_FIREBLAST = wand("wand_of_fireblast");
    public static final DeferredItem<Item> WAND_OF_FROST = wand("wand_of_frost");
    public static final DeferredItem<Item> WAND_OF_LIGHTNING = wand("wand_of_lightning");
    public static final DeferredItem<Item> WAND_OF_CORROSION = wand("wand_of_corrosion");
    public static final DeferredItem<Item> WAND_OF_REGROWTH = wand("wand_of_regrowth");
    public static final DeferredItem<Item> WAND_OF_BLAST_WAVE = wand("wand_of_blast_wave");
    public static final DeferredItem<Item> WAND_OF_WARDING = wand("wand_of_warding");
    public static final DeferredItem<Item> WAND_OF_DISINTEGRATION = wand("wand_of_disintegration");
    public static final DeferredItem<Item> WAND_OF_TRANSFUSION = wand("wand_of_transfusion");
    /**
     * mage_starter_staff is built as a wand but is not listed in WAND_TYPES. groupForType
     * therefore names it explicitly so that it still returns wand.
     */
    public static final DeferredItem<Item> MAGE_STARTER_STAFF = wand("mage_starter_staff");

    /**
     * Rings and artifacts share GrandiaTypedItem and differ only in the group string, ring or
     * artifact, and in rarity.
     */
    public static final DeferredItem<Item> RING_OF_STRENGTH = ring("ring_of_strength");
    public static final DeferredItem<Item> RING_OF_ACCURACY = ring("ring_of_accuracy");
    public static final DeferredItem<Item> RING_OF_EVASION = ring("ring_of_evasion");
    public static final DeferredItem<Item> RING_OF_HASTE = ring("ring_of_haste");
    public static final DeferredItem<Item> RING_OF_ENERGY = ring("ring_of_energy");
    public static final DeferredItem<Item> RING_OF_FUROR = ring("ring_of_furor");
    public static final DeferredItem<Item> RING_OF_MIGHT = ring("ring_of_might");
    public static final DeferredItem<Item> RING_OF_WEALTH = ring("ring_of_wealth");
    public static final DeferredItem<Item> RING_OF_TENACITY = ring("ring_of_tenacity");
    public static final DeferredItem<Item> RING_OF_FORCE = ring("ring_of_force");

    /**
     * Artifacts stack to 1 and get EPIC, the highest rarity any helper here assigns.
     */
    public static final DeferredItem<Item> CLOAK_OF_SHADOWS = artifact("cloak_of_shadows");
    public static final DeferredItem<Item> HORN_OF_PLENTY = artifact("horn_of_plenty");
    public static final DeferredItem<Item> ALCHEMY_KIT = artifact("alchemy_kit");
    public static final DeferredItem<Item> CHALICE_OF_BLOOD = artifact("chalice_of_blood");
    public static final DeferredItem<Item> DRIED_ROSE = artifact("dried_rose");
    public static final DeferredItem<Item> ETHEREAL_CHAINS = artifact("ethereal_chains");
    public static final DeferredItem<Item> UNSTABLE_SPELLBOOK = artifact("unstable_spellbook");
    public static final DeferredItem<Item> MASTER_THIEVES_ARMBAND = artifact("master_thieves_armband");
    public static final DeferredItem<Item> TALISMAN_OF_FORESIGHT = artifact("talisman_of_foresight");
    public static final DeferredItem<Item> HOURGLASS = artifact("hourglass");

    /**
     * The int is handed to GrandiaFoodItem as its nutrition value; how that value is applied is
     * decided inside that class.
     */
    public static final DeferredItem<Item> DUNGEON_RATION = food("dungeon_ration", 35);
    public static final DeferredItem<Item> DRIED_MEAT = food("dried_meat", 18);
    public static final DeferredItem<Item> CANNED_FOOD = food("canned_food", 30);
    /**
     * The field name is GRANDIA_BREAD but the id and type key are plain bread. That is why
     * FOOD_TYPES and ITEM_BY_TYPE use bread and not grandia_bread.
     */
    public static final DeferredItem<Item> GRANDIA_BREAD = food("bread", 22);
    public static final DeferredItem<Item> CHEESE = food("cheese", 20);
    public static final DeferredItem<Item> PIE = food("pie", 28);
    /**
     * This is the DewFlaskItem class with the same properties as DEW_FLASK but under its own id.
     * The two are distinct Item instances that share behaviour, and neither appears in any type
     * list.
     */
    public static final DeferredItem<Item> WATERSKIN = ITEMS.register("waterskin", () -> new DewFlaskItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Each grimoire instance receives a school string. ITEM_BY_TYPE maps this item's key, plus
     * three grimoire_* keys, onto it, so those three keys have no items of their own.
     */
    public static final DeferredItem<Item> SUMMONER_GRIMOIRE = ITEMS.register("summoner_grimoire", () -> new GrandiaGrimoireItem("summoner", new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<Item> NECROMANCER_GRIMOIRE = ITEMS.register("necromancer_grimoire", () -> new GrandiaGrimoireItem("necromancer", new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    /**
     * Bags and backpacks are plain single-stack items. The backpack tiers are told apart only
     * through the identity checks in isBackpack and getBackpackLevel.
     */
    public static final DeferredItem<Item> SEED_BAG = ITEMS.registerSimpleItem("seed_bag", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> WAND_BAG = ITEMS.registerSimpleItem("wand_bag", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> RING_ARTIFACT_BAG = ITEMS.registerSimpleItem("ring_artifact_bag", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> ARMOR_WEAPON_BAG = ITEMS.registerSimpleItem("armor_weapon_bag", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> SCROLL_BAG = ITEMS.registerSimpleItem("scroll_bag", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> POTION_BAG = ITEMS.registerSimpleItem("potion_bag", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Rarity rises with tier, from COMMON at level 1 to EPIC at level 5. The level number itself
     * comes from getBackpackLevel, not from parsing the id.
     */
    public static final DeferredItem<Item> BACKPACK_LV1 = ITEMS.registerSimpleItem("backpack_lv1", new Item.Properties().stacksTo(1).rarity(Rarity.COMMON));
    public static final DeferredItem<Item> BACKPACK_LV2 = ITEMS.registerSimpleItem("backpack_lv2", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> BACKPACK_LV3 = ITEMS.registerSimpleItem("backpack_lv3", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> BACKPACK_LV4 = ITEMS.registerSimpleItem("backpack_lv4", new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final DeferredItem<Item> BACKPACK_LV5 = ITEMS.registerSimpleItem("backpack_lv5", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));

    /**
     * Each block item wraps the block from the matching GrandiaBlocks holder and reuses the same
     * id. These fields are typed DeferredItem<BlockItem>, unlike the fields above.
     */
    public static final DeferredItem<BlockItem> DUNGEON_STONE = ITEMS.registerSimpleBlockItem("dungeon_stone", GrandiaBlocks.DUNGEON_STONE);
    public static final DeferredItem<BlockItem> DUNGEON_LOCKED_DOOR = ITEMS.registerSimpleBlockItem("dungeon_locked_door", GrandiaBlocks.DUNGEON_LOCKED_DOOR);
    public static final DeferredItem<BlockItem> DUNGEON_GOLD_DOOR = ITEMS.registerSimpleBlockItem("dungeon_gold_door", GrandiaBlocks.DUNGEON_GOLD_DOOR);
    public static final DeferredItem<BlockItem> DUNGEON_PLATINUM_DOOR = ITEMS.registerSimpleBlockItem("dungeon_platinum_door", GrandiaBlocks.DUNGEON_PLATINUM_DOOR);
    public static final DeferredItem<BlockItem> DUNGEON_SILVER_CHEST = ITEMS.registerSimpleBlockItem("dungeon_silver_chest", GrandiaBlocks.DUNGEON_SILVER_CHEST);
    public static final DeferredItem<BlockItem> DUNGEON_KEY_CHEST = ITEMS.registerSimpleBlockItem("dungeon_key_chest", GrandiaBlocks.DUNGEON_KEY_CHEST);
    public static final DeferredItem<BlockItem> DUNGEON_TREASURE_CHEST = ITEMS.registerSimpleBlockItem("dungeon_treasure_chest", GrandiaBlocks.DUNGEON_TREASURE_CHEST);
    public static final DeferredItem<BlockItem> DUNGEON_GOLD_CHEST = ITEMS.registerSimpleBlockItem("dungeon_gold_chest", GrandiaBlocks.DUNGEON_GOLD_CHEST);
    public static final DeferredItem<BlockItem> DUNGEON_PLATINUM_CHEST = ITEMS.registerSimpleBlockItem("dungeon_platinum_chest", GrandiaBlocks.DUNGEON_PLATINUM_CHEST);
    public static final DeferredItem<BlockItem> DUNGEON_CHOICE_CHEST = ITEMS.registerSimpleBlockItem("dungeon_choice_chest", GrandiaBlocks.DUNGEON_CHOICE_CHEST);
    public static final DeferredItem<BlockItem> DUNGEON_EXIT = ITEMS.registerSimpleBlockItem("dungeon_exit", GrandiaBlocks.DUNGEON_EXIT);
    public static final DeferredItem<BlockItem> DUNGEON_ENTRANCE = ITEMS.registerSimpleBlockItem("dungeon_entrance", GrandiaBlocks.DUNGEON_ENTRANCE);
    public static final DeferredItem<BlockItem> DUNGEON_ALCHEMY_TABLE = ITEMS.registerSimpleBlockItem("dungeon_alchemy_table", GrandiaBlocks.DUNGEON_ALCHEMY_TABLE);
    public static final DeferredItem<BlockItem> DUNGEON_TRAP = ITEMS.registerSimpleBlockItem("dungeon_trap", GrandiaBlocks.DUNGEON_TRAP);
    public static final DeferredItem<BlockItem> DUNGEON_GRASS = ITEMS.registerSimpleBlockItem("dungeon_grass", GrandiaBlocks.DUNGEON_GRASS);

    /**
     * Каталог расходников по type-ключам. Каждый предмет является отдельным
     * DeferredItem и регистрируется под своим id.
     */
    public static final List<String> POTION_TYPES = List.of(
            "potion_of_strength", "potion_of_healing", "potion_of_haste", "potion_of_invisibility", "potion_of_mind_vision",
            "potion_of_toxic_gas", "potion_of_fire", "potion_of_frost", "potion_of_purity", "potion_of_experience");
    /**
     * Each list is immutable. Within this class the lists are only tested for membership, so their
     * order has no effect here.
     */
    public static final List<String> SCROLL_TYPES = List.of(
            "scroll_of_upgrade", "scroll_of_identification", "scroll_of_remove_curse", "scroll_of_mapping", "scroll_of_magic_mapping",
            "scroll_of_teleportation", "scroll_of_recharging", "scroll_of_rage", "scroll_of_lullaby", "scroll_of_mirror_image");
    public static final List<String> RING_TYPES = List.of(
            "ring_of_strength", "ring_of_accuracy", "ring_of_evasion", "ring_of_haste", "ring_of_energy",
            "ring_of_furor", "ring_of_might", "ring_of_wealth", "ring_of_tenacity", "ring_of_force");
    public static final List<String> WAND_TYPES = List.of(
            "wand_of_magic_missile", "wand_of_fireblast", "wand_of_frost", "wand_of_lightning", "wand_of_corrosion",
            "wand_of_regrowth", "wand_of_blast_wave", "wand_of_warding", "wand_of_disintegration", "wand_of_transfusion");
    public static final List<String> ARTIFACT_TYPES = List.of(
            "cloak_of_shadows", "horn_of_plenty", "alchemy_kit", "chalice_of_blood", "dried_rose", "ethereal_chains",
            "unstable_spellbook", "master_thieves_armband", "talisman_of_foresight", "hourglass");
    /**
     * There are more grimoire keys than grimoire items: all eight keys resolve through
     * ITEM_BY_TYPE to one of the two grimoire items.
     */
    public static final List<String> GRIMOIRE_TYPES = List.of(
            "summoner_grimoire", "grimoire_spider_brood", "grimoire_tarantula", "grimoire_beetle_bulwark",
            "necromancer_grimoire", "grimoire_bone_imp", "grimoire_spirit_assistant", "grimoire_undead_knight");
    public static final List<String> RUNE_TYPES = List.of(
            "rune_of_identification", "rune_of_remove_curse", "rune_of_upgrade", "rune_of_mapping", "rune_of_blink",
            "rune_of_shielding", "rune_of_fire", "rune_of_frost", "rune_of_poison", "rune_of_recharge");
    public static final List<String> SEED_TYPES = List.of(
            "seed_of_healing", "seed_of_strength", "seed_of_fire", "seed_of_frost", "seed_of_poison",
            "seed_of_haste", "seed_of_invisibility", "seed_of_mind_vision", "seed_of_purity", "seed_of_decay");
    /**
     * The entries are registry ids, which is why bread appears and not the field name. The order
     * differs from registration order, and nothing in this class depends on it.
     */
    public static final List<String> FOOD_TYPES = List.of(
            "dungeon_ration", "canned_food", "bread", "dried_meat", "pie", "cheese");

    /**
     * Each helper registers a lazily built item whose type key is also its registry id, and it
     * fixes the stack size and rarity for its kind. Potions and scrolls stack to 64; runes, seeds
     * and food to 16; wands, rings and artifacts to 1. Because these are static methods, field
     * initialisers above their declaration may call them; only ITEMS, which they read, must
     * already be set.
     */
    private static DeferredItem<Item> potion(String type, Rarity rarity) { return ITEMS.register(type, () -> new GrandiaPotionItem(type, new Item.Properties().stacksTo(64).rarity(rarity))); }
    private static DeferredItem<Item> scroll(String type, Rarity rarity) { return ITEMS.register(type, () -> new GrandiaScrollItem(type, new Item.Properties().stacksTo(64).rarity(rarity))); }
    /**
     * Rarity is fixed at UNCOMMON, so unlike potion() and scroll() this helper takes no rarity
     * argument.
     */
    private static DeferredItem<Item> rune(String type) { return ITEMS.register(type, () -> new GrandiaRuneItem(type, new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON))); }
    private static DeferredItem<Item> seed(String type) { return ITEMS.register(type, () -> new GrandiaSeedItem(type, new Item.Properties().stacksTo(16).rarity(Rarity.COMMON))); }
    private static DeferredItem<Item> wand(String type) { return ITEMS.register(type, () -> new GrandiaWandItem(type, new Item.Properties().stacksTo(1).rarity(Rarity.RARE))); }
    /**
     * Rings and artifacts use the same class; the second string tells them apart, and artifact()
     * also raises the rarity to EPIC.
     */
    private static DeferredItem<Item> ring(String type) { return ITEMS.register(type, () -> new GrandiaTypedItem(type, "ring", new Item.Properties().stacksTo(1).rarity(Rarity.RARE))); }
    private static DeferredItem<Item> artifact(String type) { return ITEMS.register(type, () -> new GrandiaTypedItem(type, "artifact", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC))); }
    /**
     * The lambda captures nutrition and passes it on unchanged; no range is checked here.
     */
    private static DeferredItem<Item> food(String type, int nutrition) { return ITEMS.register(type, () -> new GrandiaFoodItem(type, nutrition, new Item.Properties().stacksTo(16).rarity(Rarity.COMMON))); }
    /**
     * Returns the item for a type key, or null when the key is unknown. A null key throws
     * NullPointerException, because the map from Map.ofEntries rejects null lookups. For example,
     * itemByType("grimoire_bone_imp") finds the NECROMANCER_GRIMOIRE holder and returns its item.
     */
    public static Item itemByType(String type) {
        // ITEM_BY_TYPE is declared further down, but this method can only run after class
        // initialisation has finished, so the map is already set.
        var supplier = ITEM_BY_TYPE.get(type);
        // supplier.get() resolves the DeferredItem, so this must run after the registry event has
        // populated the holders.
        return supplier == null ? null : supplier.get();
    }
    /**
     * Checks the lists in a fixed order and returns the group of the first one that contains the
     * key; unknown keys give an empty string, never null. type must not be null, since contains on
     * a List.of list throws NullPointerException. For example, grimoire_tarantula fails the
     * potion, scroll, ring, wand and artifact checks, then matches GRIMOIRE_TYPES and returns
     * grimoire.
     */
    public static String groupForType(String type) {
        // strength_potion is not in POTION_TYPES, so it is matched by name here to return potion.
        if (POTION_TYPES.contains(type) || "strength_potion".equals(type)) return "potion";
        if (SCROLL_TYPES.contains(type)) return "scroll";
        if (RING_TYPES.contains(type)) return "ring";
        // mage_starter_staff is matched by name because WAND_TYPES omits it.
        if (WAND_TYPES.contains(type) || "mage_starter_staff".equals(type)) return "wand";
        if (ARTIFACT_TYPES.contains(type)) return "artifact";
        // Grimoire subtype keys that have no item of their own still classify as grimoire.
        if (GRIMOIRE_TYPES.contains(type)) return "grimoire";
        if (RUNE_TYPES.contains(type)) return "rune";
        if (SEED_TYPES.contains(type)) return "seed";
        if (FOOD_TYPES.contains(type)) return "food";
        // This is reached for keys found in no list, such as dew_flask, ankh or dungeon_key, even
        // though those are registered items.
        return "";
    }

    /**
     * This must stay below every DeferredItem field it names. Static initialisers run in order and
     * Map.entry throws NullPointerException on a null value, so moving the map up would break
     * class loading. Map.ofEntries also throws IllegalArgumentException on a repeated key, so each
     * key may appear only once. Several keys may still share one item, as strength_potion and
     * potion_of_strength do, and as the grimoire keys do. The values are holders rather than
     * items, so building the map does not need the registry.
     */
    private static final java.util.Map<String, java.util.function.Supplier<? extends Item>> ITEM_BY_TYPE = java.util.Map.ofEntries(
            java.util.Map.entry("strength_potion", GrandiaItems.POTION_OF_STRENGTH),
            java.util.Map.entry("potion_of_strength", GrandiaItems.POTION_OF_STRENGTH),
            java.util.Map.entry("potion_of_healing", GrandiaItems.POTION_OF_HEALING),
            java.util.Map.entry("potion_of_haste", GrandiaItems.POTION_OF_HASTE),
            java.util.Map.entry("potion_of_invisibility", GrandiaItems.POTION_OF_INVISIBILITY),
            java.util.Map.entry("potion_of_mind_vision", GrandiaItems.POTION_OF_MIND_VISION),
            java.util.Map.entry("potion_of_toxic_gas", GrandiaItems.POTION_OF_TOXIC_GAS),
            java.util.Map.entry("potion_of_fire", GrandiaItems.POTION_OF_FIRE),
            java.util.Map.entry("potion_of_frost", GrandiaItems.POTION_OF_FROST),
            java.util.Map.entry("potion_of_purity", GrandiaItems.POTION_OF_PURITY),
            java.util.Map.entry("potion_of_experience", GrandiaItems.POTION_OF_EXPERIENCE),
            java.util.Map.entry("scroll_of_upgrade", GrandiaItems.SCROLL_OF_UPGRADE),
            java.util.Map.entry("scroll_of_identification", GrandiaItems.SCROLL_OF_IDENTIFICATION),
            java.util.Map.entry("scroll_of_remove_curse", GrandiaItems.SCROLL_OF_REMOVE_CURSE),
            java.util.Map.entry("scroll_of_mapping", GrandiaItems.SCROLL_OF_MAPPING),
            java.util.Map.entry("scroll_of_magic_mapping", GrandiaItems.SCROLL_OF_MAGIC_MAPPING),
            java.util.Map.entry("scroll_of_teleportation", GrandiaItems.SCROLL_OF_TELEPORTATION),
            java.util.Map.entry("scroll_of_recharging", GrandiaItems.SCROLL_OF_RECHARGING),
            java.util.Map.entry("scroll_of_rage", GrandiaItems.SCROLL_OF_RAGE),
            java.util.Map.entry("scroll_of_lullaby", GrandiaItems.SCROLL_OF_LULLABY),
            java.util.Map.entry("scroll_of_mirror_image", GrandiaItems.SCROLL_OF_MIRROR_IMAGE),
            java.util.Map.entry("rune_of_identification", GrandiaItems.RUNE_OF_IDENTIFICATION),
            java.util.Map.entry("rune_of_remove_curse", GrandiaItems.RUNE_OF_REMOVE_CURSE),
            java.util.Map.entry("rune_of_upgrade", GrandiaItems.RUNE_OF_UPGRADE),
            java.util.Map.entry("rune_of_mapping", GrandiaItems.RUNE_OF_MAPPING),
            java.util.Map.entry("rune_of_blink", GrandiaItems.RUNE_OF_BLINK),
            java.util.Map.entry("rune_of_shielding", GrandiaItems.RUNE_OF_SHIELDING),
            java.util.Map.entry("rune_of_fire", GrandiaItems.RUNE_OF_FIRE),
            java.util.Map.entry("rune_of_frost", GrandiaItems.RUNE_OF_FROST),
            java.util.Map.entry("rune_of_poison", GrandiaItems.RUNE_OF_POISON),
            java.util.Map.entry("rune_of_recharge", GrandiaItems.RUNE_OF_RECHARGE),
            java.util.Map.entry("seed_of_healing", GrandiaItems.SEED_OF_HEALING),
            java.util.Map.entry("seed_of_strength", GrandiaItems.SEED_OF_STRENGTH),
            java.util.Map.entry("seed_of_fire", GrandiaItems.SEED_OF_FIRE),
            java.util.Map.entry("seed_of_frost", GrandiaItems.SEED_OF_FROST),
            java.util.Map.entry("seed_of_poison", GrandiaItems.SEED_OF_POISON),
            java.util.Map.entry("seed_of_haste", GrandiaItems.SEED_OF_HASTE),
            java.util.Map.entry("seed_of_invisibility", GrandiaItems.SEED_OF_INVISIBILITY),
            java.util.Map.entry("seed_of_mind_vision", GrandiaItems.SEED_OF_MIND_VISION),
            java.util.Map.entry("seed_of_purity", GrandiaItems.SEED_OF_PURITY),
            java.util.Map.entry("seed_of_decay", GrandiaItems.SEED_OF_DECAY),
            java.util.Map.entry("wand_of_magic_missile", GrandiaItems.WAND_OF_MAGIC_MISSILE),
            java.util.Map.entry("wand_of_fireblast", GrandiaItems.WAND_OF_FIREBLAST),
            java.util.Map.entry("wand_of_frost", GrandiaItems.WAND_OF_FROST),
            java.util.Map.entry("wand_of_lightning", GrandiaItems.WAND_OF_LIGHTNING),
            java.util.Map.entry("wand_of_corrosion", GrandiaItems.WAND_OF_CORROSION),
            java.util.Map.entry("wand_of_regrowth", GrandiaItems.WAND_OF_REGROWTH),
            java.util.Map.entry("wand_of_blast_wave", GrandiaItems.WAND_OF_BLAST_WAVE),
            java.util.Map.entry("wand_of_warding", GrandiaItems.WAND_OF_WARDING),
            java.util.Map.entry("wand_of_disintegration", GrandiaItems.WAND_OF_DISINTEGRATION),
            java.util.Map.entry("wand_of_transfusion", GrandiaItems.WAND_OF_TRANSFUSION),
            java.util.Map.entry("mage_starter_staff", GrandiaItems.MAGE_STARTER_STAFF),
            java.util.Map.entry("summoner_grimoire", GrandiaItems.SUMMONER_GRIMOIRE),
            java.util.Map.entry("grimoire_spider_brood", GrandiaItems.SUMMONER_GRIMOIRE),
            java.util.Map.entry("grimoire_tarantula", GrandiaItems.SUMMONER_GRIMOIRE),
            java.util.Map.entry("grimoire_beetle_bulwark", GrandiaItems.SUMMONER_GRIMOIRE),
            java.util.Map.entry("necromancer_grimoire", GrandiaItems.NECROMANCER_GRIMOIRE),
            java.util.Map.entry("grimoire_bone_imp", GrandiaItems.NECROMANCER_GRIMOIRE),
            java.util.Map.entry("grimoire_spirit_assistant", GrandiaItems.NECROMANCER_GRIMOIRE),
            java.util.Map.entry("grimoire_undead_knight", GrandiaItems.NECROMANCER_GRIMOIRE),
            java.util.Map.entry("ring_of_strength", GrandiaItems.RING_OF_STRENGTH),
            java.util.Map.entry("ring_of_accuracy", GrandiaItems.RING_OF_ACCURACY),
            java.util.Map.entry("ring_of_evasion", GrandiaItems.RING_OF_EVASION),
            java.util.Map.entry("ring_of_haste", GrandiaItems.RING_OF_HASTE),
            java.util.Map.entry("ring_of_energy", GrandiaItems.RING_OF_ENERGY),
            java.util.Map.entry("ring_of_furor", GrandiaItems.RING_OF_FUROR),
            java.util.Map.entry("ring_of_might", GrandiaItems.RING_OF_MIGHT),
            java.util.Map.entry("ring_of_wealth", GrandiaItems.RING_OF_WEALTH),
            java.util.Map.entry("ring_of_tenacity", GrandiaItems.RING_OF_TENACITY),
            java.util.Map.entry("ring_of_force", GrandiaItems.RING_OF_FORCE),
            java.util.Map.entry("cloak_of_shadows", GrandiaItems.CLOAK_OF_SHADOWS),
            java.util.Map.entry("horn_of_plenty", GrandiaItems.HORN_OF_PLENTY),
            java.util.Map.entry("alchemy_kit", GrandiaItems.ALCHEMY_KIT),
            java.util.Map.entry("chalice_of_blood", GrandiaItems.CHALICE_OF_BLOOD),
            java.util.Map.entry("dried_rose", GrandiaItems.DRIED_ROSE),
            java.util.Map.entry("ethereal_chains", GrandiaItems.ETHEREAL_CHAINS),
            java.util.Map.entry("unstable_spellbook", GrandiaItems.UNSTABLE_SPELLBOOK),
            java.util.Map.entry("master_thieves_armband", GrandiaItems.MASTER_THIEVES_ARMBAND),
            java.util.Map.entry("talisman_of_foresight", GrandiaItems.TALISMAN_OF_FORESIGHT),
            java.util.Map.entry("hourglass", GrandiaItems.HOURGLASS),
            java.util.Map.entry("dungeon_ration", GrandiaItems.DUNGEON_RATION),
            java.util.Map.entry("canned_food", GrandiaItems.CANNED_FOOD),
            java.util.Map.entry("bread", GrandiaItems.GRANDIA_BREAD),
            java.util.Map.entry("dried_meat", GrandiaItems.DRIED_MEAT),
            java.util.Map.entry("pie", GrandiaItems.PIE),
            java.util.Map.entry("cheese", GrandiaItems.CHEESE)
    );

    /**
     * Compares by reference against the five registered backpack items, and each get() requires
     * registration to have completed. Any other item, including null, gives false.
     */
    public static boolean isBackpack(Item item) {
        return item == BACKPACK_LV1.get() || item == BACKPACK_LV2.get() || item == BACKPACK_LV3.get()
                || item == BACKPACK_LV4.get() || item == BACKPACK_LV5.get();
    }

    /**
     * Maps a backpack item to its tier, 1 to 5, by identity; the checks run in tier order and the
     * first match wins.
     */
    public static int getBackpackLevel(Item item) {
        if (item == BACKPACK_LV1.get()) return 1;
        if (item == BACKPACK_LV2.get()) return 2;
        if (item == BACKPACK_LV3.get()) return 3;
        if (item == BACKPACK_LV4.get()) return 4;
        if (item == BACKPACK_LV5.get()) return 5;
        // 0 marks a non-backpack item, so a caller can test for a level above 0 instead of calling
        // isBackpack first.
        return 0;
    }

    /**
     * This is the inverse of getBackpackLevel for levels 1 to 5:
     * getBackpackByLevel(getBackpackLevel(b)) returns b for any backpack b.
     */
    public static Item getBackpackByLevel(int level) {
        return switch (level) {
            case 1 -> BACKPACK_LV1.get();
            case 2 -> BACKPACK_LV2.get();
            case 3 -> BACKPACK_LV3.get();
            case 4 -> BACKPACK_LV4.get();
            case 5 -> BACKPACK_LV5.get();
            // Levels outside 1 to 5 return null, including the 0 that getBackpackLevel gives for
            // non-backpacks, so callers must check before using the result.
            default -> null;
        };
    }

    /**
     * True for both the plain and the blessed ankh. The comparison is by identity, so it needs the
     * registry to be populated.
     */
    public static boolean isAnkh(Item item) {
        return item == ANKH.get() || item == BLESSED_ANKH.get();
    }

    /**
     * Attaches ITEMS to the given mod event bus so that the registry event fills the holders. Call
     * it once, before any get() on the fields of this class.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    /**
     * Private so that this class, which holds only static registrations and helpers, cannot be
     * instantiated.
     */
    private GrandiaItems() {
    }
}
