package ru.rensafen.dungeons.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.neoforged.fml.common.EventBusSubscriber;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.registry.GrandiaSounds;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaEquipment {
    /**
     * With HTML escaping off, characters such as < and & are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path ITEM_DUMP_FILE = CONFIG_DIR.resolve("item_dump.json");
    /**
     * Values are game-time ticks at which evasion may trigger again.
     */
    private static final Map<UUID, Long> RING_EVASION_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Keys have the form "uuid:key".
     */
    private static final Map<String, Long> CLASS_SKILL_COOLDOWNS = new ConcurrentHashMap<>();
    private static final List<String> AXE_WEAPON_HINTS = List.of("battleaxe", "battle_axe", "greataxe", "great_axe", "waraxe", "war_axe");
    private static final List<String> ARMOR_HINTS = List.of("helmet", "chestplate", "leggings", "boots", "armor", "mask", "hood", "robe");
    private static final class DumpRoot { List<EquipmentInfo> items = new ArrayList<>(); }
    /**
     * Field names are the JSON keys, so renaming a field changes the file format.
     */
    private static final class EquipmentInfo {
        String id = "";
        String modid = "";
        String display_name = "";
        boolean is_weapon;
        boolean is_armor;
        String equipment_slot = "";
        double base_damage;
        double base_armor;
        double base_attack_speed;
        String rarity = "common";
        int tier_guess = 1;
        String loot_category = "forbidden";
    }
    private static final class StrengthConfig {
        boolean auto_generate_missing = true;
        boolean show_tooltips = true;
        /**
         * A LinkedHashMap keeps entries in insertion order.
         */
        Map<String, StrengthEntry> items = new LinkedHashMap<>();
    }
    public static final class StrengthEntry {
        public String type = "";
        public int required_strength;
        public int base_required_strength;
        public int tier;
        public int min_floor = 1;
        public int max_floor = 5;
        public String loot_category = "forbidden";
        public boolean loot_enabled = true;

        int baseRequired() {
            // Falls back to the current requirement when no base is set.
            return base_required_strength > 0 ? base_required_strength : required_strength;
        }
    }
    private static LootWhitelistConfig lootWhitelistConfig;
    /**
     * Chances are fractions from 0 to 1.
     */
    private static final class IdentificationRulesConfig {
        boolean equipment_from_chests_can_be_unidentified = true;
        boolean equipment_from_mobs_can_be_unidentified;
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

    private static float applyRingOutgoingDamage(ServerPlayer player, DamageSource source, float amount) {
        boolean projectile = source.getDirectEntity() instanceof AbstractArrow || source.getDirectEntity() instanceof Projectile;
        boolean melee = source.getEntity() == player && !projectile;
        // Unknown items default to a requirement of 10, so they count as light, as does an empty
        // hand.
        boolean lightWeapon = player.getMainHandItem().isEmpty() || requiredStrength(player.getMainHandItem()).orElse(10) <= 12;
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        // Every one of the five accessory slots is applied in turn, so duplicate rings stack.
        // Multiplicative bonuses compound, and force adds its flat bonus at whatever point its
        // slot comes.
        for (int i = 0; i < 5; i++) {
            ItemStack ring = accessories.getItem(i);
            String type = actualTypeOr(ring, "");
            int upgrade = upgradeLevel(ring);
            if (Objects.equals(type, "ring_of_accuracy") && projectile) {
                // Example: upgrade 4 gives 0.06 + 0.06, so a 1.12 multiplier. The 0.20 cap is
                // reached from upgrade 10.
                amount *= 1.0F + Math.min(0.20F, 0.06F + upgrade * 0.015F);
            } else if (Objects.equals(type, "ring_of_force") && melee && lightWeapon) {
                // Flat bonus. Example: upgrade 2 adds 1.7 damage.
                amount += 1.0F + upgrade * 0.35F;
            } else if (Objects.equals(type, "ring_of_strength") && melee) {
                // Upgrade 9 gives +24%. From upgrade 10 on, it is capped at +25%.
                amount *= 1.0F + Math.min(0.25F, 0.06F + upgrade * 0.02F);
            }
        }
        return amount;
    }

    public static float modifyTrapDamage(ServerPlayer player, float amount) {
        int traps = activeSkillLevel(player, GrandiaSkill.HUNTER_TRAPS);
        if (traps <= 0) return amount;
        // 2.5% less damage per level, capped at 40% from level 16. Example: level 4 takes 10% off.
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
        // Squared distance is compared to 64, meaning 8 blocks.
        return player.distanceToSqr(target) >= 8.0 * 8.0 ? 0.012F : 0.0F;
    }

    private static boolean isUndeadLike(LivingEntity entity) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        String path = id == null ? "" : id.getPath();
        return path.contains("undead") || path.contains("zombie") || path.contains("skeleton") || path.contains("wither") || path.contains("bone");
    }

    private static int activeSkillLevel(Player player, GrandiaSkill skill) {
        // A skill counts only while the player's current class owns it. Otherwise the level is 0.
        if (player == null || GrandiaPlayerData.getGrandiaClass(player.getUUID()) != skill.grandiaClass()) {
            return 0;
        }
        return GrandiaPlayerData.getSkillLevel(player.getUUID(), skill);
    }

    /**
     * Checking and arming happen in one call: a true result starts the next cooldown, so the
     * caller must act on it. Keys are per player and per skill key.
     */
    private static boolean classSkillReady(ServerPlayer player, String key, long now, long cooldown) {
        String fullKey = player.getUUID() + ":" + key;
        long readyAt = CLASS_SKILL_COOLDOWNS.getOrDefault(fullKey, 0L);
        if (now < readyAt) return false;
        CLASS_SKILL_COOLDOWNS.put(fullKey, now + cooldown);
        return true;
    }

    private static float applyRingIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        SimpleContainer accessories = GrandiaExtraSlotsData.getAccessories(player.getUUID());
        for (int i = 0; i < 5; i++) {
            ItemStack ring = accessories.getItem(i);
            String type = actualTypeOr(ring, "");
            int upgrade = upgradeLevel(ring);
            if (Objects.equals(type, "ring_of_evasion")) {
                float chance = Math.min(0.28F, 0.06F + upgrade * 0.015F);
                long now = player.level().getGameTime();
                long readyAt = RING_EVASION_COOLDOWN.getOrDefault(player.getUUID(), 0L);
                // The evasion cooldown is keyed by player, not by ring, so with several evasion
                // rings at most one of them can halve a given hit. Later rings in the same loop
                // see the cooldown just set.
                if (now >= readyAt && player.getRandom().nextFloat() < chance) {
                    RING_EVASION_COOLDOWN.put(player.getUUID(), now + 30L);
                    amount *= 0.5F;
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, true, false, true));
                }
            } else if (Objects.equals(type, "ring_of_tenacity")) {
                // Max health is floored at 1 so the ratio never divides by zero.
                float hp = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
                if (hp < 0.25F) {
                    // Below 25% health the reduction is 15% plus 2% per upgrade, capped at 35%
                    // (reached at upgrade 10). Below 50% it is 8% plus 1.5%, capped at 25%.
                    amount *= (1.0F - Math.min(0.35F, 0.15F + upgrade * 0.02F));
                } else if (hp < 0.50F) {
                    amount *= (1.0F - Math.min(0.25F, 0.08F + upgrade * 0.015F));
                }
            } else if (Objects.equals(type, "ring_of_might")) {
                // Example: upgrade 3 takes 7% off. The 18% cap is reached at upgrade 14.
                amount *= 1.0F - Math.min(0.18F, 0.04F + upgrade * 0.01F);
            }
        }
        // The result is never negative.
        return Math.max(0.0F, amount);
    }

    private static MutableComponent ringBonusTooltip(String type, int upgrade) {
        // These figures mirror the damage formulas so the tooltip shows the same capped
        // percentage. An unknown type gets an empty value.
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
        // The cap is applied before rounding. Example: 0.06 + 3 * 0.02 gives "12".
        return Integer.toString((int) Math.round(Math.min(value, cap) * 100.0));
    }

    private static void rechargeWandFromTime(ServerPlayer player, ItemStack stack) {
        if (!isWandStack(stack)) return;
        CompoundTag tag = customTag(stack);
        int max = maxWandCharges(player, stack);
        // A missing charge tag means a full wand. A stored value is clamped to 0..max.
        int charges = tag.contains("grandia_wand_charges") ? Mth.clamp(tag.getInt("grandia_wand_charges"), 0, max) : max;
        if (tag.getInt("grandia_wand_max_charges") != max) {
            putInt(stack, "grandia_wand_max_charges", max);
        }
        long now = player.level().getGameTime();
        // With no stored tick, the wand counts from now, so nothing is gained on the first call.
        long last = tag.contains("grandia_wand_last_recharge_tick") ? tag.getInt("grandia_wand_last_recharge_tick") : now;
        // Each point of ring energy bonus cuts 40 ticks, but the interval never drops below 80.
        // Example: a base of 200 with bonus 2 gives 120 ticks.
        int interval = Math.max(80, wandRechargeTicks(player, stack) - ringEnergyBonus(player) * 40);
        // Integer division counts only whole intervals. Example: 250 ticks elapsed at an interval
        // of 120 gives 2 charges.
        int gained = (int) Math.max(0L, (now - last) / interval);
        if (gained > 0 && charges < max) {
            int previous = charges;
            charges = Math.min(max, charges + gained);
            putInt(stack, "grandia_wand_charges", charges);
            // The new tick is set to now, not to last plus whole intervals, so any elapsed time
            // beyond the last whole interval is dropped. It is clamped because it is stored as an
            // int.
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
        // A null id becomes empty. The mod's namespace prefix is stripped before the lookup.
        String normalized = soundId == null ? "" : soundId.replace("grandia_dungeons:", "");
        // A null player argument makes the sound audible to this player as well as to others
        // nearby.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), GrandiaSounds.get(normalized), SoundSource.PLAYERS, volume, pitch);
    }

    private static boolean isWandType(String type) {
        return GrandiaItems.WAND_TYPES.contains(type) || "mage_starter_staff".equals(type);
    }

    /**
     * Any unrecognised source, including a normal chest, uses the normal chance.
     */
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

    /**
     * A missing file, an empty document or a parse failure all yield an empty list. Entries
     * without an id or that are neither weapon nor armor are dropped.
     */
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
                // A blank category is recomputed before filtering.
                if (info.loot_category == null || info.loot_category.isBlank()) {
                    info.loot_category = lootCategory(info);
                }
                if (!info.is_weapon && !info.is_armor) {
                    continue;
                }
                equipment.add(info);
            }
            // Sorting by id keeps the order stable between runs.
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
            // A null or blank modid scans every namespace.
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
        // Axes count as weapons only when the id or name hints at a battle axe, which keeps plain
        // tool axes out.
        info.is_weapon = !blockedLoot && (classWeapon || attrWeapon || knownWeaponMod || (item instanceof AxeItem && axeWeaponName));
        info.is_armor = classArmor || attrArmor || (nameArmor && hasAttribute(stack, Attributes.ARMOR));
        if (blockedLoot && !info.is_armor) {
            info.is_weapon = false;
        }
        info.loot_category = lootCategory(info, item, stack);
        // Items that are neither weapon nor armor are dropped here, after their category has been
        // computed.
        if (!info.is_weapon && !info.is_armor) return null;
        // Example: 8 armor plus 2 toughness gives 8 + 1.5 = 9.5, which rounds to 10.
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
                // Existing entries are backfilled: the base becomes at least 10, then an unset
                // requirement copies the base. Type is replaced only when blank or the generic
                // "weapon". Loot category and enablement are always recomputed, and other
                // hand-edited fields are kept.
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
        // A non-positive guess counts as tier 1, and the tier is held to 1..6.
        int tier = Mth.clamp(info.tier_guess <= 0 ? 1 : info.tier_guess, 1, 6);
        // Power is floored at 1 so items with zero stats still get a requirement.
        double power = info.is_weapon ? Math.max(info.base_damage, 1.0) : Math.max(info.base_armor, 1.0);
        int required = requiredFromPowerAndTier(power, tier, info.is_weapon);
        StrengthEntry entry = new StrengthEntry();
        entry.type = classifyEquipmentType(info);
        entry.loot_category = lootCategory(info);
        // The requirement is held to 10..21.
        entry.required_strength = Mth.clamp(required, 10, 21);
        entry.base_required_strength = entry.required_strength;
        entry.tier = tierForRequired(entry.required_strength);
        entry.min_floor = minFloorForRequired(entry.required_strength);
        // Example: a min floor of 27 gives a max of 30, not 31.
        entry.max_floor = Math.min(30, entry.min_floor + 4);
        entry.loot_enabled = isEquipmentCategory(entry.loot_category) && isAllowedByWhitelist(info.id, entry.loot_category);
        return entry;
    }

}
