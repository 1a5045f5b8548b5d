package ru.rensafen.dungeons.dungeon;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaArtifactEffects;
import ru.rensafen.dungeons.system.GrandiaChallenges;
import ru.rensafen.dungeons.system.GrandiaWandEffects;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {

    private static void applyIdentificationRoll(ItemStack stack, String source, Random random) {
        // Empty stacks, non-Grandia loot and starter items are left untouched. Everything else has
        // all identification keys overwritten.
        if (stack.isEmpty() || !isGrandiaLoot(stack) || customTag(stack).getBoolean("grandia_starter_item")) return;
        IdentificationRulesConfig rules = identificationRulesConfig();
        boolean chestSource = isChestSource(source);
        boolean unidentifiedAllowed = chestSource
                ? rules.equipment_from_chests_can_be_unidentified
                : rules.equipment_from_mobs_can_be_unidentified;
        // Sources that may not be unidentified get chance 0, so that draw always fails. Any
        // allowed non-chest source uses the normal-chest chance.
        double unidentifiedChance = unidentifiedAllowed ? unidentifiedChance(source, rules) : 0.0D;
        double cursedChance = curseChance(source, rules);
        // Under the cursed-loot challenge the curse chance becomes chance*2.5+0.1, capped at 0.85.
        // For example, gold 0.10 becomes 0.35, and anything from 0.30 up hits the cap.
        if (GrandiaChallenges.cursedLoot()) cursedChance = Math.min(0.85D, cursedChance * 2.5D + 0.1D);
        double bonusUpgradeChance = bonusUpgradeChance(source, rules);
        int upgrade = upgradeLevel(stack);
        // A bonus upgrade is only granted below level 50. Both the actual and the visible upgrade
        // keys are bumped together.
        if (random.nextDouble() < bonusUpgradeChance && upgrade < 50) {
            upgrade++;
            putInt(stack, "grandia_actual_upgrade_level", upgrade);
            putInt(stack, "grandia_upgrade_level", upgrade);
        }
        // Draw order is fixed: upgrade, then unidentified, then cursed. The upgrade draw at line
        // 43 is always taken because nextDouble() is evaluated before the level check. Reordering
        // these changes results for a seeded Random.
        boolean unidentified = random.nextDouble() < unidentifiedChance;
        boolean cursed = random.nextDouble() < cursedChance;
        putBoolean(stack, "grandia_unidentified", unidentified);
        putBoolean(stack, "grandia_identified", !unidentified);
        putBoolean(stack, "grandia_cursed", cursed);
        // A new curse always starts hidden, even when the item is identified.
        putBoolean(stack, "grandia_curse_revealed", false);
        putString(stack, "grandia_curse_type", cursed ? randomCurse(typeFor(stack), random) : "");
        // Unidentified items show upgrade 0, which hides the real level. identifyStack copies the
        // real level back from upgradeLevel().
        putInt(stack, "grandia_display_upgrade_level", unidentified ? 0 : upgrade);
        putInt(stack, "grandia_identify_progress", 0);
        putInt(stack, "grandia_identify_required", identifyRequired(typeFor(stack)));
        putString(stack, "grandia_equipment_kind", typeFor(stack));
        if (unidentified || cursed || upgrade > 0) {
            GrandiaDungeons.LOGGER.debug("[Grandia] Generated unidentified item: item={}, cursed={}, upgrade={}",
                    itemId(stack), cursed, upgrade);
        }
    }

    /**
     * Matches the four chest names exactly. A null source yields false rather than throwing.
     */
    private static boolean isChestSource(String source) {
        return Objects.equals(source, "normal_chest") || Objects.equals(source, "gold_chest")
                || Objects.equals(source, "platinum_chest") || Objects.equals(source, "boss_chest");
    }

    private static double unidentifiedChance(String source, IdentificationRulesConfig rules) {
        // Switching on a String throws on null, so source must be non-null here.
        return switch (source) {
            case "gold_chest" -> rules.gold_chest_unidentified_chance;
            case "platinum_chest" -> rules.platinum_chest_unidentified_chance;
            case "boss_chest" -> rules.boss_chest_unidentified_chance;
            default -> rules.normal_chest_unidentified_chance;
        };
    }

    private static String randomCurse(String type, Random random) {
        // The weapon check comes before the armor check, so a type matching both gets weapon
        // curses. Types that are neither get the generic list.
        List<String> curses = isWeaponType(type)
                ? List.of("heavy", "weak", "hungry", "clumsy", "bloodthirsty")
                : isArmorType(type)
                ? List.of("heavy", "fragile", "hunger", "pain", "noisy")
                : List.of("draining", "burden", "weakness", "unstable");
        return curses.get(random.nextInt(curses.size()));
    }

    private static int identifyRequired(String type) {
        // A null type is treated as blank. When the registry has no group, the type name itself
        // stands in as the group.
        String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String group = GrandiaItems.groupForType(normalized);
        if (group.isBlank()) group = normalized;
        // Checks run in order, and the first match wins. For example, a type in the "bow" group
        // needs 180, and anything unmatched needs 140.
        if (isArmorType(normalized) || "armor".equals(group)) return 120;
        if (isWeaponType(normalized) || "weapon".equals(group) || "bow".equals(group) || "crossbow".equals(group)) return 180;
        if ("artifact".equals(group)) return 180;
        if ("ring".equals(group) || "grimoire".equals(group)) return 150;
        if ("wand".equals(group) || isWandType(normalized)) return 130;
        return 140;
    }

    private static boolean identifyStack(ServerPlayer player, ItemStack stack, boolean message) {
        // Returns false for stacks that are already identified, so repeated calls change nothing.
        if (stack.isEmpty() || !isUnidentified(stack)) return false;
        int actual = upgradeLevel(stack);
        putBoolean(stack, "grandia_unidentified", false);
        putBoolean(stack, "grandia_identified", true);
        putInt(stack, "grandia_display_upgrade_level", actual);
        putInt(stack, "grandia_upgrade_level", actual);
        // Identifying also reveals any curse. The curse itself stays on.
        if (isCursed(stack)) putBoolean(stack, "grandia_curse_revealed", true);
        String actualType = actualTypeOr(stack, "");
        String group = groupForStack(stack, actualType);
        // Discovery is recorded only when an actual type is stored. Potions and scrolls also
        // become known consumables.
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
        // Lifting a curse clears its revealed flag and type as well, so a later curse starts
        // hidden.
        putBoolean(stack, "grandia_curse_revealed", false);
        putString(stack, "grandia_curse_type", "");
        GrandiaDungeons.LOGGER.debug("[Grandia] Curse removed: item={}", itemId(stack));
        return true;
    }

    private static void revealCurse(ServerPlayer player, ItemStack stack) {
        // Reveals once only. No message is sent, just the flag and a debug log.
        if (stack.isEmpty() || !isCursed(stack) || isCurseRevealed(stack)) return;
        putBoolean(stack, "grandia_curse_revealed", true);
        String curse = customTag(stack).getString("grandia_curse_type");
        GrandiaDungeons.LOGGER.debug("[Grandia] Curse revealed: item={}, curse={}", itemId(stack), curse);
    }

    public static void addIdentificationProgress(ServerPlayer player, ItemStack stack, int amount) {
        // Non-positive amounts are ignored.
        if (stack.isEmpty() || !isUnidentified(stack) || amount <= 0) return;
        CompoundTag tag = customTag(stack);
        // A missing or zero requirement counts as 1, so the first progress identifies the item.
        int required = Math.max(1, tag.getInt("grandia_identify_required"));
        // Stored progress is floored at 0 and clamped to the requirement. For example, 179 of 180
        // plus 5 stores 180 and identifies.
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
        // Only weapon types gain identification progress from kills. The class skills below run
        // whatever is held.
        if (isWeaponType(typeFor(weapon))) addIdentificationProgress(player, weapon, 1);
        long now = player.level().getGameTime();
        int paladinRegen = activeSkillLevel(player, GrandiaSkill.PALADIN_HP_REGEN);
        // Paladin heal has a 40-tick gate and heals 0.8+0.18*level. For example, level 5 heals
        // 1.7, or 2.55 against undead-like victims.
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
        // Chance is 0.06+0.012*level, capped at 0.3, so the cap is reached at level 20.
        if (mageMana > 0 && player.getRandom().nextFloat() < Math.min(0.3F, 0.06F + mageMana * 0.012F)) {
            restoreOneHeldWandCharge(player);
        }
    }

    private static boolean hasGrandiaConsumableData(ItemStack stack) {
        return !stack.isEmpty() && customTag(stack).contains("grandia_consumable_type");
    }

    private static String consumableTypeFor(ItemStack stack) {
        // Resolution order: stored actual type, then tagged consumable type, then the registry
        // path if it has a group, then the fixed item checks. Blank means not a consumable.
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
            // Without an entity, the type is treated as unknown.
            boolean known = event.getEntity() != null && GrandiaPlayerData.isItemTypeKnown(event.getEntity().getUUID(), group, type);
            // Either flag hides the item unless this player already knows the type.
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
            // The result reports whether the type has a group, not whether any lines were added.
            return !GrandiaItems.groupForType(type).isBlank();
        }
        return !GrandiaItems.groupForType(type).isBlank();
    }

    private static boolean identifyConsumableStack(ServerPlayer player, ItemStack stack) {
        // Only stacks flagged as unidentified consumables are handled. Anything else returns
        // false.
        if (stack.isEmpty() || !customTag(stack).getBoolean("grandia_unidentified_consumable")) return false;
        discoverConsumable(player, stack);
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.item_identified", stack.getHoverName()), true);
        return true;
    }

    public static int maxWandCharges(ItemStack stack) {
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        // The starter staff starts at 4 charges and other wands at 2. Each two upgrade levels add
        // one, up to 20. For example, upgrade 7 gives 2+3=5.
        int base = "mage_starter_staff".equals(type) || stack.is(GrandiaItems.MAGE_STARTER_STAFF.get()) ? 4 : 2;
        return Mth.clamp(base + upgradeLevel(stack) / 2, base, 20);
    }

    public static int maxWandCharges(Player player, ItemStack stack) {
        int max = maxWandCharges(stack);
        int mana = activeSkillLevel(player, GrandiaSkill.MAGE_MANA);
        int staff = activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS);
        // MAGE_MANA adds (level+1)/3, so level 2 gives +1 and level 5 gives +2. Staff spells add
        // level/6 on staffs only. The total is clamped to 1..24.
        if (mana > 0) max += (mana + 1) / 3;
        if (staff > 0 && isStaffStack(stack)) max += staff / 6;
        return Mth.clamp(max, 1, 24);
    }

    public static double wandDamage(ItemStack stack) {
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        return wandDamage(stack, type);
    }

    public static double wandDamage(ItemStack stack, String type) {
        // Each upgrade level adds 0.65. For example, wand_of_fireblast at upgrade 4 does
        // 7+2.6=9.6.
        return wandBaseDamage(type) + upgradeLevel(stack) * 0.65D;
    }

    public static double wandDamage(Player player, ItemStack stack, String type) {
        double damage = wandDamage(stack, type);
        // The skill bonus is capped at +65%. For example, magic damage 10 and staff spells 5 give
        // 0.4+0.1, a multiplier of 1.5.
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
        // A stack with no stored charges counts as full. Stored charges are clamped to the current
        // maximum, so a lower max hides the excess.
        return tag.contains("grandia_wand_charges") ? Mth.clamp(tag.getInt("grandia_wand_charges"), 0, max) : max;
    }

    public static boolean restoreOneHeldWandCharge(ServerPlayer player) {
        // Main hand is tried before offhand. At most one charge is restored across both hands.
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
        // Non-wands and full wands report complete progress.
        if (!isWandStack(stack) || wandCharges(player, stack) >= maxWandCharges(player, stack)) return 1.0F;
        CompoundTag tag = customTag(stack);
        long last = tag.contains("grandia_wand_last_recharge_tick") ? tag.getInt("grandia_wand_last_recharge_tick") : now;
        int interval = wandRechargeTicks(player, stack);
        // Dividing by at least 1 avoids division by zero. Progress is clamped to 0..1.
        return Mth.clamp((float) (now - last) / Math.max(1, interval), 0.0F, 1.0F);
    }

    public static int wandCooldownTicks(ServerPlayer player, ItemStack stack, String type) {
        int base = GrandiaWandEffects.cooldownTicks(type);
        double reduction = Math.min(0.4D,
                activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 0.03D
                        + activeSkillLevel(player, GrandiaSkill.MAGE_STAFF_SPELLS) * 0.006D);
        // Reduction is capped at 40%, with a 5-tick floor. For example, base 40 with 30% reduction
        // gives 28.
        return Math.max(5, (int) Math.round(base * (1.0D - reduction)));
    }

    private static int wandRechargeTicks(Player player, ItemStack stack) {
        String type = actualTypeOr(stack, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        int base = GrandiaWandEffects.rechargeTicks(type, upgradeLevel(stack));
        double reduction = Math.min(0.4D,
                activeSkillLevel(player, GrandiaSkill.MAGE_MAGIC_COOLDOWN) * 0.03D
                        + activeSkillLevel(player, GrandiaSkill.MAGE_MANA) * 0.008D);
        // Reduction is capped at 40%, and recharge never drops below 80 ticks.
        return Math.max(80, (int) Math.round(base * (1.0D - reduction)));
    }

    /**
     * Default rules. Chances are probabilities in 0..1, compared against Random.nextDouble().
     */
    private static final class IdentificationRulesConfig {
        boolean equipment_from_chests_can_be_unidentified = true;
        boolean equipment_from_mobs_can_be_unidentified = false;
        double normal_chest_unidentified_chance = 0.45D;
        double gold_chest_unidentified_chance = 0.35D;
        double platinum_chest_unidentified_chance = 0.25D;
        double boss_chest_unidentified_chance = 0.15D;
        double curse_chance_normal = 0.08D;
        double curse_chance_gold = 0.10D;
        double curse_chance_platinum = 0.12D;
        double curse_chance_boss = 0.10D;
        double bonus_upgrade_chance_normal = 0.10D;
        double bonus_upgrade_chance_gold = 0.18D;
        double bonus_upgrade_chance_platinum = 0.28D;
        double bonus_upgrade_chance_boss = 0.35D;
    }

    private static IdentificationRulesConfig identificationRulesConfig;

}
