package ru.rensafen.dungeons.dungeon;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSubclassEffects;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaArtifactEffects;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    private static final ResourceLocation UPGRADE_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "upgrade_attack_speed");
    private static final ResourceLocation STRENGTH_ATTACK_SPEED_PENALTY_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "strength_attack_speed_penalty");
    private static final ResourceLocation MAGE_STARTER_STAFF_ATTACK_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "mage_starter_staff_attack_damage");
    private static final ResourceLocation MAGE_STARTER_STAFF_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "mage_starter_staff_attack_speed");
    private static final ResourceLocation STAFF_UPGRADE_ATTACK_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "staff_upgrade_attack_damage");
    private static final ResourceLocation STAFF_UPGRADE_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("grandia_dungeons", "staff_upgrade_attack_speed");
    /**
     * Keyed by player UUID. Each player's entry is replaced every tick with copies of the cursed
     * combat items found in the hotbar and offhand.
     */
    private static final Map<UUID, List<ItemStack>> LAST_COMBAT_CARRY_LOCKS = new ConcurrentHashMap<>();
    private static StrengthConfig strengthConfig;

    public static final class StrengthEntry {
        public String type = "";
        public int required_strength = 0;
        public int base_required_strength = 0;
        public int tier = 0;
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        /**
         * A base_required_strength of zero or less falls back to required_strength.
         */
        int baseRequired() {
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }
    }

    @SubscribeEvent
    public static void onLivingGetProjectile(LivingGetProjectileEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        ItemStack weapon = event.getProjectileWeaponItemStack();
        // Only starter ranged weapons get a free arrow, so they can fire without ammunition in the
        // inventory.
        if (weapon.isEmpty() || !isWeaponType(typeFor(weapon)) || !customTag(weapon).getBoolean("grandia_starter_item")) {
            return;
        }
        if (weapon.getItem() instanceof BowItem || weapon.getItem() instanceof CrossbowItem || Objects.equals(typeFor(weapon), "bow")) {
            event.setProjectileItemStack(new ItemStack(Items.ARROW));
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack weapon = player.getMainHandItem();
        if (weapon.isEmpty() || !isWeaponType(typeFor(weapon))) {
            return;
        }

        // A mob counts as a dungeon mob through either its persistent-data flag or an entity tag.
        if (event.getEntity().getPersistentData().getBoolean("grandia_dungeon_mob")
                || event.getEntity().getTags().contains("grandia_dungeon_mob")) {
            addIdentificationProgress(player, weapon, 1);
        }

        float amount = event.getAmount();
        if (event.getSource().getDirectEntity() instanceof AbstractArrow arrow && arrow.getOwner() instanceof ServerPlayer owner) {
            ItemStack bow = arrow.getWeaponItem();
            if (bow != null && !bow.isEmpty()) {
                int arrowUpgrade = upgradeLevel(bow);
                // Adds 0.65 per upgrade level of the weapon that fired the arrow. Example: level
                // 10 adds 6.5.
                amount += (float) (arrowUpgrade * 0.65D);
            }
            if (GrandiaPlayerData.getGrandiaClass(owner.getUUID()) == GrandiaClass.HUNTER) {
                // Adds 0.05 per hunter level, capped at 3, which is reached at level 60.
                amount += (float) Math.min(3.0D, GrandiaPlayerData.getLevel(owner.getUUID()) * 0.05D);
            }
        }

        int upgrade = upgradeLevel(weapon);
        // Wands are left out of the flat upgrade bonus.
        if (upgrade > 0 && !isWandStack(weapon)) {
            amount += upgrade;
        }
        if (isCursed(weapon)) {
            String curse = customTag(weapon).getString("grandia_curse_type");
            if (Objects.equals(curse, "weak")) {
                amount *= 0.82F;
            } else if (Objects.equals(curse, "hungry")) {
                GrandiaPlayerData.addHunger(player.getUUID(), -1);
            } else if (Objects.equals(curse, "bloodthirsty")) {
                // The attacker pays 1 magic damage for +1.5 outgoing damage.
                player.hurt(player.damageSources().magic(), 1F);
                amount += 1.5F;
            } else if (Objects.equals(curse, "clumsy") && player.getRandom().nextFloat() < 0.15F) {
                amount *= 0.35F;
            }
        }

        // The order matters: class skills, then subclass, then rings. The strength penalty below
        // multiplies the result of all of them.
        amount = applyClassSkillOutgoingDamage(player, event.getEntity(), event.getSource(), weapon, amount);
        amount = GrandiaSubclassEffects.modifyOutgoingDamage(player, event.getEntity(), event.getSource(), amount);
        amount = applyRingOutgoingDamage(player, event.getSource(), amount);

        Optional<StrengthEntry> entry = strengthEntry(weapon);
        if (entry.isPresent() && !ignoresStrengthRequirement(weapon)) {
            int current = GrandiaPlayerData.getStrength(player.getUUID());
            int missing = entry.get().required_strength - current;
            if (missing > 0) {
                // This is multiplicative, so it also scales the upgrade and curse bonuses added
                // above.
                amount *= (float) weaponDamageMultiplier(missing);
                GrandiaDungeons.LOGGER.debug(
                    "[Grandia] Applied strength penalty: item={}, required={}, current={}",
                    itemId(weapon),
                    entry.get().required_strength,
                    current
                );
            }
        }

        // Curse multipliers and skill hooks may push the total below zero, so it is clamped here.
        event.setAmount(Math.max(0F, amount));
    }

    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        float original = event.getOriginalDamage();
        float currentDamage = event.getNewDamage();
        // Skip hits with no damage, and hits that were already fully absorbed, so the arithmetic
        // below never works on zero.
        if (original <= 0F || currentDamage <= 0F) {
            return;
        }
        // Armor worn without enough strength only keeps part of the reduction it gave.
        double armorEffectiveness = armorEffectiveness(player);
        float reduced = Math.max(0F, original - currentDamage);
        if (armorEffectiveness < 1.0D && reduced > 0F) {
            // Armor short on strength gives back only part of what it absorbed. Example: original
            // 10 and current 4 means 6 was absorbed; at effectiveness 0.5 the hit becomes 10 - 3 =
            // 7.
            currentDamage = (float) (original - reduced * armorEffectiveness);
        }
        double upgradeReduction = armorUpgradeReduction(player);
        if (upgradeReduction > 0.0D) {
            // The reduction is capped at 0.60, so this multiplier never goes below 0.40. Example:
            // four pieces at level 5 give 0.80, which is capped to 0.60, so damage is multiplied
            // by 0.40.
            currentDamage *= (float) Math.max(0.35D, 1.0D - upgradeReduction);
        }
        currentDamage = applyClassSkillIncomingDamage(player, event.getSource(), currentDamage);
        currentDamage = GrandiaSubclassEffects.modifyIncomingDamage(player, event.getSource(), currentDamage);
        currentDamage = applyRingIncomingDamage(player, event.getSource(), currentDamage);
        // Armor curses are applied after every reduction, so their extra damage is not reduced by
        // armor, upgrades, skills or rings.
        for (ItemStack armor : player.getArmorSlots()) {
            if (!isArmorType(typeFor(armor))) {
                continue;
            }
            addIdentificationProgress(player, armor, 1);
            if (!isCursed(armor)) {
                continue;
            }
            String curse = customTag(armor).getString("grandia_curse_type");
            if (Objects.equals(curse, "fragile")) {
                currentDamage *= 1.12F;
            } else if (Objects.equals(curse, "pain")) {
                // Adds at least 1. Example: original 20 adds 1.6, and original 5 still adds 1.
                currentDamage += Math.max(1F, original * 0.08F);
            } else if (Objects.equals(curse, "hunger")) {
                GrandiaPlayerData.addHunger(player.getUUID(), -1);
            }
        }
        event.setNewDamage(Math.max(0F, currentDamage));
    }

    @SubscribeEvent
    public static void onArmorHurt(ArmorHurtEvent event) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = event.getArmorItemStack(slot);
            if (isGrandiaLoot(stack)) {
                // Grandia loot armor never loses durability. Other armor pieces keep their normal
                // damage.
                event.setNewDamage(slot, 0F);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        GrandiaArtifactEffects.tick(player);
        markHotbarLockedCombatItems(player);
        // Stackable consumables are compacted every second. On multiples of 100 ticks this runs
        // again at the next call.
        if (player.tickCount % 20 == 0) {
            compactStackableConsumables(player);
        }
        // All the work below runs only every 100 ticks (5 seconds).
        if (player.tickCount % 100 != 0) {
            return;
        }
        revealKnownInventoryTypes(player);
        compactStackableConsumables(player);
        applyHeldEquipmentPenalties(player);
        refreshClassSkillEffects(player);
        // Held weapons are skipped because they gain identification progress per hit in
        // onIncomingDamage.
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
        // Only the first six accessory slots grant progress and reveal curses.
        // revealKnownInventoryTypes walks the whole container.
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
     * Runs every tick. It clears any stale hotbar lock markers and records copies, so later
     * changes to the live stacks don't alter the snapshot.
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

    private static void revealKnownType(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()
                || (!customTag(stack).getBoolean("grandia_unidentified")
                    && !customTag(stack).getBoolean("grandia_unidentified_consumable"))) {
            return;
        }
        String type = GrandiaEquipment.actualTypeOr(stack, "");
        String group = groupForStack(stack, type);
        // A stack is revealed only once the player already knows its type within its group. A
        // blank type is never revealed.
        if (!type.isBlank() && GrandiaPlayerData.isItemTypeKnown(player.getUUID(), group, type)) {
            putBoolean(stack, "grandia_unidentified", false);
            putBoolean(stack, "grandia_unidentified_consumable", false);
            putBoolean(stack, "grandia_identified", true);
            normalizeStackableConsumable(player, stack);
        }
    }

    @SubscribeEvent
    public static void onItemAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // The starter staff gets a flat +3 attack damage and -2.5 attack speed in the main hand.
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
        // Only stacks typed "weapon" get the general upgrade speed bonus.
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

    private static boolean upgradeStack(ItemStack target) {
        if (target.isEmpty()) {
            return false;
        }
        String type = typeFor(target);
        if (!isWeaponType(type) && !isArmorType(type) && !isGrandiaAccessoryType(type)) {
            return false;
        }
        int current = upgradeLevel(target);
        // Upgrades stop at level 50.
        if (current >= 50) {
            return false;
        }
        return setUpgradeLevel(target, current + 1);
    }

    private static boolean setUpgradeLevel(ItemStack target, int level) {
        if (target.isEmpty()) {
            return false;
        }
        String type = typeFor(target);
        if (!isWeaponType(type) && !isArmorType(type) && !isGrandiaAccessoryType(type)) {
            return false;
        }
        // Every requested level is clamped to 1..50.
        int next = Mth.clamp(level, 1, 50);
        boolean starter = customTag(target).getBoolean("grandia_starter_item");
        // The base requirement comes from the stack first, then from config with a floor of 10,
        // and otherwise defaults to 10.
        int baseRequired = baseRequiredStrength(target)
            .orElseGet(() -> strengthConfig().items.containsKey(itemId(target))
                ? Math.max(10, strengthConfig().items.get(itemId(target)).baseRequired())
                : 10);
        // Each level lowers the requirement by one, with a floor of 10. Example: base 18 at level
        // 5 needs 13, and at level 12 needs 10.
        int effectiveRequired = Math.max(10, baseRequired - next);
        // Starter items are never marked as loot and always ignore strength requirements.
        putBoolean(target, "grandia_loot_item", !starter);
        if (starter) {
            putBoolean(target, "grandia_ignore_strength_requirement", true);
        }
        putInt(target, "grandia_upgrade_level", next);
        putInt(target, "grandia_actual_upgrade_level", next);
        // Unidentified stacks show level 0 while keeping their real level.
        putInt(target, "grandia_display_upgrade_level", isUnidentified(target) ? 0 : next);
        putInt(target, "grandia_base_required_strength", baseRequired);
        putInt(target, "grandia_effective_required_strength", effectiveRequired);
        putInt(target, "grandia_required_strength", effectiveRequired);
        putString(target, "grandia_equipment_type", type);
        if (isWandStack(target)) {
            putInt(target, "grandia_wand_max_charges", maxWandCharges(target));
            // Upgrading a wand refills its charges to the new maximum.
            putInt(target, "grandia_wand_charges", maxWandCharges(target));
        }
        applyStaffUpgradeAttributes(target);
        markUnbreakable(target);
        return true;
    }

    private static void applyWeaponEffects(ServerPlayer player, ItemStack weapon) {
        if (isCursed(weapon) && Objects.equals(customTag(weapon).getString("grandia_curse_type"), "heavy")) {
            // Effects last 70 ticks and are ambient, with no particles and a visible icon.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 0, true, false, true));
        }
        Optional<StrengthEntry> entry = strengthEntry(weapon);
        // Removing the penalty here keeps a modifier from a previously held weapon from lingering.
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
        // Slowness is added only at three or more missing strength.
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
     * Uses the same conditions as applyWeaponEffects for deciding whether a penalty applies.
     */
    private static boolean weaponNeedsAttackSpeedPenalty(ServerPlayer player, ItemStack weapon) {
        Optional<StrengthEntry> entry = strengthEntry(weapon);
        return entry.isPresent()
                && isWeaponType(normalizedType(entry.get()))
                && !ignoresStrengthRequirement(weapon)
                && entry.get().required_strength > GrandiaPlayerData.getStrength(player.getUUID());
    }

    private static void applyAttackSpeedPenalty(ServerPlayer player, int missing) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attribute == null) {
            return;
        }
        double multiplier = weaponAttackSpeedMultiplier(missing);
        // The fixed id keeps at most one penalty modifier, and a newer value updates it. Example:
        // a multiplier of 0.7 stores -0.3 as a total multiplier. Transient modifiers are not saved
        // with the player.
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
                // The weakest piece decides: the lowest multiplier among under-strength pieces
                // applies to all armor.
                effectiveness = Math.min(effectiveness, armorMultiplier(missing));
            }
        }
        return effectiveness;
    }

    private static double armorUpgradeReduction(ServerPlayer player) {
        double reduction = 0.0D;
        for (ItemStack armor : player.getArmorSlots()) {
            if (!isArmorType(typeFor(armor))) {
                continue;
            }
            // Each upgrade level on any worn armor piece adds 4% reduction.
            reduction += upgradeLevel(armor) * 0.04D;
        }
        return Math.min(0.60D, reduction);
    }

}
