// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;

/** The vanilla items the mod names; each registers itself in BuiltInRegistries.ITEM under its vanilla id. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    /**
     * No durability is set here, so these bows carry no max damage, unlike Minecraft's.
     */
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().stacksTo(1)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().stacksTo(1)));
    /**
     * A plain Item with no durability here; in Minecraft the shield is a ShieldItem with
     * durability.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Swords here have no durability and no attack damage or attack speed modifiers, all of which
     * Minecraft's swords carry.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().stacksTo(1)));
    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 1);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 3);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 2);
    public static final Item LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 1);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", EquipmentSlot.HEAD, 2);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", EquipmentSlot.CHEST, 5);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6);
    // Named by id only, in the mod's default strength/loot config.
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5);
    public static final Item IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2);
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    /**
     * Only defense is given; Minecraft's diamond armor also has armor toughness 2 per piece, which
     * this stub leaves out.
     */
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 3);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", EquipmentSlot.CHEST, 8);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", EquipmentSlot.LEGS, 6);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", EquipmentSlot.FEET, 3);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", EquipmentSlot.HEAD, 2);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", EquipmentSlot.CHEST, 5);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", EquipmentSlot.LEGS, 3);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", EquipmentSlot.FEET, 1);
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties(5, 6.0F))));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));

    private Items() {}

    private static Item armor(String id, EquipmentSlot slot, int defense) {
        return register(id, new ArmorItem(slot, defense, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
