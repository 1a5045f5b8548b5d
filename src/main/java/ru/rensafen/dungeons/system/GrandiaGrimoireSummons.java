/*
 * Implements grimoire items that summon temporary minions for the summoner and necromancer
 * classes, along with the server-side event handlers that control those minions. Grimoire state
 * lives in the stack's CUSTOM_DATA tag: charges, the stored maximum, the cooldown end tick and the
 * last recharge tick. Minion state lives in the mob's persistent data plus an entity tag: owner
 * UUID, expiry tick and summon type. cast checks class, cooldown and charges, then summon spawns,
 * marks and scales the mobs. Player ticks recharge grimoires once a second and steer owned minions
 * every five ticks, while the damage and drop handlers keep minions from hurting their owner's
 * side and from dropping loot.
 */
package ru.rensafen.dungeons.system;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaClass;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaSkill;
import ru.rensafen.dungeons.data.GrandiaSubclassEffects;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.registry.GrandiaItems;

@EventBusSubscriber(modid = "grandia_dungeons")
public final class GrandiaGrimoireSummons {
    /**
     * Keys stored in a grimoire stack's custom data; the cooldown and recharge values are absolute
     * level game times in ticks.
     */
    public static final String TAG_GRIMOIRE_CHARGES = "grandia_grimoire_charges";
    public static final String TAG_GRIMOIRE_MAX_CHARGES = "grandia_grimoire_max_charges";
    public static final String TAG_GRIMOIRE_COOLDOWN_UNTIL = "grandia_grimoire_cooldown_until";
    public static final String TAG_GRIMOIRE_LAST_RECHARGE = "grandia_grimoire_last_recharge";
    /**
     * Keys stored in a summoned mob's persistent data; TAG_SUMMONED_MINION is also added as an
     * entity tag, and isSummonedMinion accepts either marker.
     */
    public static final String TAG_SUMMONED_MINION = "grandia_summoned_minion";
    public static final String TAG_SUMMON_OWNER = "grandia_summon_owner";
    public static final String TAG_SUMMON_UNTIL = "grandia_summon_until";
    public static final String TAG_SUMMON_TYPE = "grandia_summon_type";

    /**
     * school() checks the necromancer list first and this list second; a type in neither list gets
     * an empty school and cannot be cast by anyone.
     */
    public static final List<String> SUMMONER_GRIMOIRES = List.of(
            "summoner_grimoire",
            "grimoire_spider_brood",
            "grimoire_tarantula",
            "grimoire_beetle_bulwark"
    );

    public static final List<String> NECROMANCER_GRIMOIRES = List.of(
            "necromancer_grimoire",
            "grimoire_bone_imp",
            "grimoire_spirit_assistant",
            "grimoire_undead_knight"
    );

    /**
     * Backs isGrimoireType, so a type missing here is rejected by normalizeType, lootWeight and
     * isGrimoireStack.
     */
    public static final List<String> ALL_GRIMOIRES = List.of(
            "summoner_grimoire",
            "grimoire_spider_brood",
            "grimoire_tarantula",
            "grimoire_beetle_bulwark",
            "necromancer_grimoire",
            "grimoire_bone_imp",
            "grimoire_spirit_assistant",
            "grimoire_undead_knight"
    );

    /**
     * Rarity tiers read by rarityKey; a type in none of these lists, including both starters,
     * counts as common.
     */
    public static final List<String> LOOT_GRIMOIRES_COMMON = List.of("grimoire_spider_brood", "grimoire_bone_imp");
    public static final List<String> LOOT_GRIMOIRES_UNCOMMON = List.of("grimoire_tarantula", "grimoire_spirit_assistant");
    public static final List<String> LOOT_GRIMOIRES_RARE = List.of("grimoire_beetle_bulwark");
    public static final List<String> LOOT_GRIMOIRES_EPIC = List.of("grimoire_undead_knight");

    private GrandiaGrimoireSummons() {
    }

    /**
     * Starter stacks are flagged as starter and identified; any class other than the two summoning
     * classes gets an empty stack.
     */
    public static ItemStack createStarterGrimoire(GrandiaClass grandiaClass) {
        return switch (grandiaClass) {
            case SUMMONER -> prepareGrimoireLoot(new ItemStack(GrandiaItems.SUMMONER_GRIMOIRE.get()), "summoner_grimoire", true, true);
            case NECROMANCER -> prepareGrimoireLoot(new ItemStack(GrandiaItems.NECROMANCER_GRIMOIRE.get()), "necromancer_grimoire", true, true);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * The item comes only from the type's school, so all loot types of one school share one item
     * and differ by stored type and model data; an unknown type yields an empty stack, and the
     * player argument is not read.
     */
    public static ItemStack createLootGrimoire(ServerPlayer player, String type) {
        Item item = itemForType(type);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        return prepareGrimoireLoot(new ItemStack(item), type, false, true);
    }

    /**
     * Mutates and returns the same stack. Existing upgrade levels are kept but floored at zero,
     * and a missing key reads as 0. Charges start full because initCharges fills them only when
     * the key is absent. The last recharge tick starts at 0.
     */
    public static ItemStack prepareGrimoireLoot(ItemStack stack, String type, boolean starter, boolean identified) {
        if (stack.isEmpty()) {
            return stack;
        }

        // Prefers the given type, then the stored actual type, then the item's registry path, and
        // finally falls back to summoner_grimoire.
        String normalized = normalizeType(type, stack);
        // tag() returns a copy, so none of these puts take effect until setTag writes the tag
        // back.
        CompoundTag data = tag(stack);
        data.putBoolean("grandia_loot_item", !starter);
        data.putBoolean("grandia_starter_item", starter);
        data.putBoolean("grandia_ignore_strength_requirement", true);
        data.putString("grandia_actual_type", normalized);
        data.putString("grandia_consumable_type", normalized);
        data.putString("grandia_equipment_type", "grimoire");
        data.putInt("grandia_upgrade_level", Math.max(0, data.getInt("grandia_upgrade_level")));
        data.putInt("grandia_actual_upgrade_level", Math.max(0, data.getInt("grandia_actual_upgrade_level")));
        data.putInt("grandia_display_upgrade_level", Math.max(0, data.getInt("grandia_display_upgrade_level")));
        data.putBoolean("grandia_unidentified", !identified);
        data.putBoolean("grandia_identified", identified);
        data.putBoolean("grandia_cursed", false);
        data.putBoolean("grandia_curse_revealed", false);
        data.putString("grandia_curse_type", "");
        setTag(stack, data);
        applyModel(stack, normalized);
        // Unbreakable(false) makes the stack unbreakable while hiding the unbreakable tooltip
        // line.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        initCharges(stack, normalized, 0L);
        return stack;
    }

    /**
     * Normalises using the stack alone; a fallbackSchool of "necromancer" picks the necromancer
     * starter when nothing matches, and any other value picks the summoner one.
     */
    public static String grimoireType(ItemStack stack, String fallbackSchool) {
        return normalizeType(null, stack, fallbackSchool);
    }

    public static boolean isGrimoireType(String type) {
        return ALL_GRIMOIRES.contains(type);
    }

    /**
     * Recognises a stack by its stored actual type (compared case-insensitively) or by its item
     * registry path, so a plain grimoire item counts even without custom data.
     */
    public static boolean isGrimoireStack(ItemStack stack) {
        return !stack.isEmpty() && (isGrimoireType(tag(stack).getString("grandia_actual_type").toLowerCase(Locale.ROOT))
                || isGrimoireType(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()));
    }

    /**
     * Drops the school's starter, then keeps only types with a positive weight on this floor. For
     * example, a summoner on floor 9 gets only grimoire_spider_brood, because the tarantula needs
     * floor 10 and the beetle bulwark needs floor 15.
     */
    public static List<String> lootPoolForClass(GrandiaClass grandiaClass, int floor) {
        List<String> base = switch (grandiaClass) {
            case SUMMONER -> SUMMONER_GRIMOIRES.stream().filter(type -> !Objects.equals(type, "summoner_grimoire")).toList();
            case NECROMANCER -> NECROMANCER_GRIMOIRES.stream().filter(type -> !Objects.equals(type, "necromancer_grimoire")).toList();
            default -> List.of();
        };

        if (base.isEmpty()) {
            return base;
        }

        return base.stream()
                .filter(type -> lootWeight(type, floor, "") > 0)
                .toList();
    }

    /**
     * Gives the earliest floor on which each loot type can drop; starters and unknown types get
     * 999, which zeroes their weight in lootWeight on any lower floor.
     */
    public static int minLootFloor(String type) {
        return switch (type) {
            case "grimoire_spider_brood", "grimoire_bone_imp" -> 4;
            case "grimoire_tarantula", "grimoire_spirit_assistant" -> 10;
            case "grimoire_beetle_bulwark" -> 15;
            case "grimoire_undead_knight" -> 20;
            default -> 999;
        };
    }

    public static String rarityKey(String type) {
        if (LOOT_GRIMOIRES_EPIC.contains(type)) {
            return "epic";
        }
        if (LOOT_GRIMOIRES_RARE.contains(type)) {
            return "rare";
        }
        if (LOOT_GRIMOIRES_UNCOMMON.contains(type)) {
            return "uncommon";
        }
        return "common";
    }

    /**
     * Weight is the rarity base plus one point per five floors past the minimum plus a bonus for
     * boss or elite sources. For example, grimoire_tarantula on floor 22 from a gold_chest gives
     * 34 + (22-10)/5 + 4 = 34 + 2 + 4 = 40. Non-grimoire types and floors below the minimum give
     * 0.
     */
    public static int lootWeight(String type, int floor, String source) {
        if (!isGrimoireType(type) || floor < minLootFloor(type)) {
            return 0;
        }

        int base = switch (rarityKey(type)) {
            case "epic" -> 5;
            case "rare" -> 12;
            case "uncommon" -> 34;
            default -> 90;
        };

        int ageBonus = Math.max(0, floor - minLootFloor(type)) / 5;
        // A null source acts as an empty one; the match is case-insensitive.
        int sourceBonus = switch (source == null ? "" : source.toLowerCase(Locale.ROOT)) {
            case "boss", "boss_chest", "platinum_chest" -> 10;
            case "elite", "miniboss", "gold_chest" -> 4;
            default -> 0;
        };

        return Math.max(0, base + ageBonus + sourceBonus);
    }

    /**
     * Rolls in [0, total) and subtracts each weight until the roll goes negative. With weights 90
     * and 34 (total 124), a roll of 100 passes the first (100-90=10) and lands on the second
     * (10-34<0). Returns an empty string when the pool is empty or every weight is zero.
     */
    public static String chooseWeightedLootType(List<String> pool, int floor, String source, Random random) {
        int total = 0;
        for (String type : pool) {
            total += Math.max(0, lootWeight(type, floor, source));
        }
        if (total <= 0) {
            return "";
        }

        int roll = random.nextInt(total);
        for (String type : pool) {
            roll -= Math.max(0, lootWeight(type, floor, source));
            if (roll < 0) {
                return type;
            }
        }
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * The type's school must match the player's stored class; types with no school are refused for
     * every class.
     */
    public static boolean canUseClass(ServerPlayer player, String type) {
        GrandiaClass current = GrandiaPlayerData.getGrandiaClass(player.getUUID());
        return switch (school(type)) {
            case "summoner" -> current == GrandiaClass.SUMMONER;
            case "necromancer" -> current == GrandiaClass.NECROMANCER;
            default -> false;
        };
    }

    /**
     * Checks run in the order class, cooldown, charges, summon. Each failure shows an action-bar
     * message and returns false without spending anything. A charge is used and the cooldown set
     * only when at least one mob was actually added.
     */
    public static boolean cast(ServerPlayer player, ItemStack stack, String type) {
        if (!canUseClass(player, type)) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.grimoire.wrong_class"), true);
            return false;
        }

        long now = player.level().getGameTime();
        // Makes sure the charge keys exist before they are read; a grimoire with no last-recharge
        // tick gets the current tick.
        initCharges(stack, type, now);
        CompoundTag data = tag(stack);
        long cooldownUntil = data.getLong(TAG_GRIMOIRE_COOLDOWN_UNTIL);
        if (cooldownUntil > now) {
            // seconds() rounds the remaining ticks up, so 21 ticks left shows as 2 seconds.
            player.displayClientMessage(Component.translatable(
                    "message.grandia_dungeons.grimoire.cooldown",
                    seconds(cooldownUntil - now)
            ), true);
            return false;
        }

        // This count is clamped to the player's maximum, which includes skill and subclass
        // bonuses.
        int charges = Mth.clamp(tag(stack).getInt(TAG_GRIMOIRE_CHARGES), 0, maxCharges(player, stack, type));
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.grimoire.no_charges"), true);
            return false;
        }

        int summoned = summon(player, stack, type);
        if (summoned <= 0) {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.grimoire.no_entity"), true);
            return false;
        }

        // Writes back from the clamped value, so a stored count above the player's maximum is cut
        // down by this cast.
        putInt(stack, TAG_GRIMOIRE_CHARGES, charges - 1);
        // The cooldown here uses the player's skills and subclass multiplier, unlike the
        // player-less value shown in the tooltip.
        putLong(stack, TAG_GRIMOIRE_COOLDOWN_UNTIL, now + cooldownTicks(player, stack, type));
        player.displayClientMessage(Component.translatable(
                "message.grandia_dungeons.grimoire.summoned",
                summoned
        ), true);
        return true;
    }

    /**
     * Builds tooltip lines from translation keys derived from the normalised type. Charges use the
     * stack-only maximum and cooldown uses no player, so the shown numbers can differ from what
     * cast applies. The initCharges call also writes the charge keys into the stack.
     */
    public static void appendTooltip(ItemStack stack, List<Component> tooltip, TooltipFlag flag, String fallbackSchool) {
        String type = grimoireType(stack, fallbackSchool);
        initCharges(stack, type, 0L);
        int upgrade = GrandiaEquipment.upgradeLevel(stack);

        tooltip.add(Component.translatable(
                "tooltip.grandia_dungeons.grimoire.ability",
                Component.translatable("tooltip.grandia_dungeons.grimoire." + type + ".ability")
        ).withStyle(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.translatable(
                "tooltip.grandia_dungeons.grimoire.summon",
                Component.translatable("tooltip.grandia_dungeons.grimoire." + type + ".summon")
        ).withStyle(ChatFormatting.GRAY));
        // Adds the rarity line only for types with the grimoire_ prefix; the two starters end with
        // "grimoire" and lack the prefix, so they get none.
        if (!type.endsWith("grimoire") || type.startsWith("grimoire_")) {
            tooltip.add(Component.translatable(
                    "tooltip.grandia_dungeons.grimoire.rarity",
                    Component.translatable("tooltip.grandia_dungeons.grimoire.rarity." + rarityKey(type)),
                    minLootFloor(type)
            ).withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable(
                "tooltip.grandia_dungeons.grimoire.charges",
                charges(stack, type),
                maxCharges(stack, type)
        ).withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable(
                "tooltip.grandia_dungeons.grimoire.cooldown_line",
                seconds(cooldownTicks(null, stack, type))
        ).withStyle(ChatFormatting.GRAY));

        if (upgrade > 0) {
            tooltip.add(Component.translatable("tooltip.grandia_dungeons.upgrade", upgrade).withStyle(ChatFormatting.AQUA));
        }

        tooltip.add(Component.translatable("tooltip.grandia_dungeons.grimoire.upgrade_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Runs only for server players after each tick. Recharging runs every 20 ticks (one second)
     * and minion control every 5 ticks, both keyed off the player's own tickCount.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (player.tickCount % 20 == 0) {
            tickPlayerGrimoires(player);
        }
        if (player.tickCount % 5 == 0) {
            tickOwnedMinions(player);
        }
    }

    /**
     * Tries adoption only on mobs not already marked, then forces persistence on every marked mob
     * so minions loaded back into the level are not despawned.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // A mob adopted by this first check is already a minion when the second check runs.
        if (event.getEntity() instanceof Mob mob && !isSummonedMinion(mob)) {
            tryAdoptExternalStaffSummon(level, mob);
        }
        if (isSummonedMinion(event.getEntity()) && event.getEntity() instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
    }

    /**
     * Credits the causing entity first and the direct entity second; when the attacker or the
     * target is missing, the damage is left unchanged.
     */
    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        DamageSource source = event.getSource();
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        LivingEntity target = event.getEntity();
        if (target == null || attacker == null) {
            return;
        }

        // The damage is set to zero rather than the event being cancelled.
        if (isFriendlySummonDamage(attacker, target)) {
            event.setNewDamage(0.0F);
        }
    }

    /**
     * Clears the drop list in place for every minion, whether it was summoned or adopted.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (isSummonedMinion(event.getEntity())) {
            event.getDrops().clear();
        }
    }

    /**
     * Returns the owner only when they are online on this server; non-minions, unreadable owners
     * and entities outside a ServerLevel give null.
     */
    public static ServerPlayer ownerPlayer(Entity entity) {
        UUID owner = ownerUuid(entity);
        if (owner == null || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(owner);
    }

    /**
     * Returns null for anything not marked as a minion or whose stored owner string is blank or
     * not a valid UUID; the parse failure is swallowed.
     */
    public static UUID ownerUuid(Entity entity) {
        if (entity == null || !isSummonedMinion(entity)) {
            return null;
        }
        String text = entity.getPersistentData().getString(TAG_SUMMON_OWNER);
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts either marker, so a mob keeping only the entity tag or only the persistent flag
     * still counts as a minion.
     */
    public static boolean isSummonedMinion(Entity entity) {
        return entity != null
                && (entity.getPersistentData().getBoolean(TAG_SUMMONED_MINION)
                || entity.getTags().contains(TAG_SUMMONED_MINION));
    }

    /**
     * Collects both hands and every inventory slot. A held stack may appear twice, and the second
     * recharge call sees the already advanced last-recharge tick and gains nothing more.
     */
    private static void tickPlayerGrimoires(ServerPlayer player) {
        long now = player.level().getGameTime();
        List<ItemStack> stacks = new ArrayList<>();
        stacks.add(player.getMainHandItem());
        stacks.add(player.getOffhandItem());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            stacks.add(player.getInventory().getItem(i));
        }

        for (ItemStack stack : stacks) {
            if (isGrimoireStack(stack)) {
                // The type is re-derived with an empty fallback; isGrimoireStack has already
                // ensured the stack is a grimoire.
                recharge(player, stack, grimoireType(stack, ""), now);
            }
        }
    }

    /**
     * Visits only minions within 72 blocks that belong to this player; minions farther away are
     * not handled by this owner's tick.
     */
    private static void tickOwnedMinions(ServerPlayer player) {
        long now = player.level().getGameTime();
        AABB area = player.getBoundingBox().inflate(72.0D);
        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, area, GrandiaGrimoireSummons::isSummonedMinion)) {
            UUID owner = ownerUuid(mob);
            if (!player.getUUID().equals(owner)) {
                continue;
            }
            // Expiry and leaving the dungeon both remove the mob outright; a missing expiry reads
            // as 0 and removes the mob at once.
            if (mob.getPersistentData().getLong(TAG_SUMMON_UNTIL) <= now
                    || !GrandiaDungeonGenerator.isInsideDungeon(mob.blockPosition())) {
                mob.discard();
                continue;
            }

            // Target fixes run in order: drop an allied target, drop a target more than 28 blocks
            // from the owner, then pick the nearest dungeon enemy if no live target is left.
            LivingEntity target = mob.getTarget();
            if (isOwnerAlly(target, player)) {
                mob.setTarget(null);
            }
            if (mob.getTarget() != null && mob.getTarget().distanceToSqr(player) > 28.0D * 28.0D) {
                mob.setTarget(null);
            }
            if (mob.getTarget() == null || !mob.getTarget().isAlive()) {
                findTargetForMinion(player, mob).ifPresent(mob::setTarget);
            }
            followOwner(player, mob);
        }
    }

    /**
     * Beyond 40 blocks the minion is teleported near the owner. Between 7 blocks (49 is 7 squared)
     * and 40 it walks back unless it has a live target within 24 blocks of the owner, and a target
     * farther than that is dropped. Within 5 blocks and with no target, it stops moving.
     */
    private static void followOwner(ServerPlayer owner, Mob mob) {
        double distanceSqr = mob.distanceToSqr(owner);
        if (distanceSqr > 40.0D * 40.0D) {
            // A random index from 0 to 5 varies the search angle around the owner.
            BlockPos near = safeSummonPos(owner, owner.getRandom().nextInt(6));
            mob.teleportTo(near.getX() + 0.5D, near.getY(), near.getZ() + 0.5D);
            mob.getNavigation().stop();
            return;
        }

        LivingEntity target = mob.getTarget();
        boolean shouldStayNearOwner = distanceSqr > 49.0D && (target == null || !target.isAlive() || target.distanceToSqr(owner) > 24.0D * 24.0D);
        if (shouldStayNearOwner) {
            if (target != null && target.distanceToSqr(owner) > 24.0D * 24.0D) {
                mob.setTarget(null);
            }
            // The walk is faster beyond 16 blocks (256 is 16 squared), then scaled by the subclass
            // follow-speed multiplier.
            double speed = (distanceSqr > 256.0D ? 1.35D : 1.12D) * GrandiaSubclassEffects.summonFollowSpeedMultiplier(owner, mob);
            mob.getNavigation().moveTo(owner, speed);
            mob.getLookControl().setLookAt(owner, 30.0F, 30.0F);
        } else if (target == null && distanceSqr <= 25.0D) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Picks the nearest living entity within 18 blocks of the minion that is alive, is not the
     * owner or on the owner's side, and counts as a dungeon enemy; returns empty if there is none.
     */
    private static Optional<LivingEntity> findTargetForMinion(ServerPlayer owner, Mob mob) {
        AABB area = mob.getBoundingBox().inflate(18.0D);
        return owner.serverLevel().getEntitiesOfClass(
                        LivingEntity.class,
                        area,
                        entity -> entity != owner
                                && entity.isAlive()
                                && !isOwnerAlly(entity, owner)
                                && isDungeonEnemy(entity)
                ).stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(mob)));
    }

    /**
     * Counts vanilla hostile mobs, plus any mob marked as a dungeon mob by persistent flag or by
     * entity tag.
     */
    private static boolean isDungeonEnemy(LivingEntity entity) {
        return entity instanceof Enemy
                || entity.getPersistentData().getBoolean("grandia_dungeon_mob")
                || entity.getTags().contains("grandia_dungeon_mob");
    }

    /**
     * Applies only when at least one side is a minion. Each side maps to an owner UUID: a minion
     * gives its owner, a player gives its own UUID, and anything else gives null, which lets the
     * damage stand. A shared owner blocks the damage; different owners block it only when both are
     * online and in the same dungeon party.
     */
    private static boolean isFriendlySummonDamage(Entity attacker, LivingEntity target) {
        boolean attackerSummon = isSummonedMinion(attacker);
        boolean targetSummon = isSummonedMinion(target);
        if (!attackerSummon && !targetSummon) {
            return false;
        }

        UUID attackerOwner = attackerSummon ? ownerUuid(attacker) : (attacker instanceof ServerPlayer player ? player.getUUID() : null);
        UUID targetOwner = targetSummon ? ownerUuid(target) : (target instanceof ServerPlayer player ? player.getUUID() : null);
        if (attackerOwner == null || targetOwner == null) {
            return false;
        }
        if (attackerOwner.equals(targetOwner)) {
            return true;
        }

        if (attacker.level() instanceof ServerLevel level) {
            ServerPlayer attackerOwnerPlayer = level.getServer().getPlayerList().getPlayer(attackerOwner);
            ServerPlayer targetOwnerPlayer = level.getServer().getPlayerList().getPlayer(targetOwner);
            return sameDungeonParty(attackerOwnerPlayer, targetOwnerPlayer);
        }
        return false;
    }

    /**
     * True for the owner, players in the owner's party, the owner's own minions, and minions whose
     * online owner is in the owner's party.
     */
    private static boolean isOwnerAlly(Entity entity, ServerPlayer owner) {
        if (entity == null || owner == null) {
            return false;
        }
        if (entity == owner) {
            return true;
        }
        if (entity instanceof ServerPlayer player && sameDungeonParty(owner, player)) {
            return true;
        }
        UUID summonOwner = ownerUuid(entity);
        if (summonOwner != null && summonOwner.equals(owner.getUUID())) {
            return true;
        }
        if (summonOwner != null && owner.level() instanceof ServerLevel level) {
            ServerPlayer summonOwnerPlayer = level.getServer().getPlayerList().getPlayer(summonOwner);
            return sameDungeonParty(owner, summonOwnerPlayer);
        }
        return false;
    }

    /**
     * A party here means same level, both inside the dungeon, and the same recorded floor; no
     * other membership is checked.
     */
    private static boolean sameDungeonParty(ServerPlayer first, ServerPlayer second) {
        return first != null
                && second != null
                && first.level() == second.level()
                && GrandiaDungeonGenerator.isInsideDungeon(first.blockPosition())
                && GrandiaDungeonGenerator.isInsideDungeon(second.blockPosition())
                && GrandiaPlayerData.getFloor(first.getUUID()) == GrandiaPlayerData.getFloor(second.getUUID());
    }

    /**
     * Adopts only spawns whose id looks like a summon and that are not marked as dungeon mobs, and
     * only when a necromancer holding a staff-like item is within 18 blocks. Adopted mobs get 1800
     * ticks (90 seconds) before the skill extension in markMinion.
     */
    private static void tryAdoptExternalStaffSummon(ServerLevel level, Mob mob) {
        if (!looksLikeExternalStaffSummon(mob)
                || mob.getPersistentData().getBoolean("grandia_dungeon_mob")
                || mob.getTags().contains("grandia_dungeon_mob")) {
            return;
        }

        ServerPlayer owner = nearestExternalSummonOwner(level, mob);
        if (owner == null) {
            return;
        }

        markMinion(owner, mob, "external_staff_summon", 1800);
        GrandiaDungeons.LOGGER.debug(
                "[Grandia] Adopted external staff summon: entity={}, owner={}",
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()),
                owner.getGameProfile().getName()
        );
    }

    /**
     * Matches by substrings of the registry path. Vanilla entities are never adopted, and a
     * missing id gives an empty path that matches nothing.
     */
    private static boolean looksLikeExternalStaffSummon(Mob mob) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        String namespace = id == null ? "" : id.getNamespace().toLowerCase(Locale.ROOT);
        if ("minecraft".equals(namespace)) {
            return false;
        }
        return path.contains("minion")
                || path.contains("controlled")
                || path.contains("assistant")
                || path.contains("spirit_guide")
                || path.contains("bone_imp")
                || path.contains("baby_skeleton")
                || path.contains("skeleton_minion");
    }

    /**
     * Picks the closest qualifying player strictly within 18 blocks (squared distance below 324);
     * on ties, the first one in the level's player order is kept.
     */
    private static ServerPlayer nearestExternalSummonOwner(ServerLevel level, Mob mob) {
        ServerPlayer best = null;
        double bestDistance = 18.0D * 18.0D;
        for (ServerPlayer player : level.players()) {
            if (GrandiaPlayerData.getGrandiaClass(player.getUUID()) != GrandiaClass.NECROMANCER) {
                continue;
            }
            if (!isHoldingSummonStaff(player)) {
                continue;
            }
            double distance = player.distanceToSqr(mob);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }

    private static boolean isHoldingSummonStaff(ServerPlayer player) {
        return isSummonStaff(player.getMainHandItem()) || isSummonStaff(player.getOffhandItem());
    }

    /**
     * The item path must mention bone, necro or soul and also staff, wand, scepter, sceptre or
     * caller. For example, "necro_staff" qualifies and "bone_sword" does not.
     */
    private static boolean isSummonStaff(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        return (path.contains("bone") || path.contains("bones") || path.contains("necro") || path.contains("soul"))
                && (path.contains("staff")
                || path.contains("wand")
                || path.contains("scepter")
                || path.contains("sceptre")
                || path.contains("caller"));
    }

    /**
     * Returns how many mobs were actually added; creations that are not a Mob are skipped and not
     * counted. A missing entity type logs a warning and returns 0, which cast reports as
     * no_entity.
     */
    private static int summon(ServerPlayer player, ItemStack stack, String type) {
        ServerLevel level = player.serverLevel();
        EntityType<?> entityType = resolveEntityType(type);
        if (entityType == null) {
            GrandiaDungeons.LOGGER.warn("[Grandia] Missing grimoire summon entity for type={}", type);
            return 0;
        }

        // The optional swarm extra is added on top of the normal count, and indexes from baseCount
        // upward are weakened. For example, a base of 2 plus the swarm extra gives indexes 0 and 1
        // at full strength and index 2 weakened.
        int count = summonCount(player, stack, type) + (GrandiaSubclassEffects.shouldAddSwarmSummon(player, type) ? 1 : 0);
        int baseCount = summonCount(player, stack, type);
        int duration = durationTicks(player, stack, type);
        int summoned = 0;

        for (int i = 0; i < count; i++) {
            Entity entity = entityType.create(level);
            if (!(entity instanceof Mob mob)) {
                continue;
            }

            // Each index gets its own angle offset, so the mobs spread around the player.
            BlockPos pos = safeSummonPos(player, i);
            mob.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, player.getYRot(), 0.0F);
            // The mob is marked and scaled before it is added to the level.
            markMinion(player, mob, type, duration);
            scaleMinion(player, stack, mob, type);
            if (i >= baseCount) {
                GrandiaSubclassEffects.weakenSwarmExtra(mob);
            }
            // Wolves also get vanilla ownership set to the player.
            if (mob instanceof Wolf wolf) {
                wolf.setOwnerUUID(player.getUUID());
            }
            level.addFreshEntity(mob);
            // Picks a target right after spawning so the minion need not wait for the next
            // five-tick control pass.
            findTargetForMinion(player, mob).ifPresent(mob::setTarget);
            summoned++;
        }
        return summoned;
    }

    /**
     * Returns the first candidate id present in the entity registry; unparseable ids are skipped,
     * and null comes back when none are registered.
     */
    private static EntityType<?> resolveEntityType(String type) {
        for (String idText : summonEntityCandidates(type)) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) {
                continue;
            }
            Optional<EntityType<?>> entityType = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
            if (entityType.isPresent()) {
                return entityType.get();
            }
        }
        return null;
    }

    /**
     * Tries candidates in order, with ids from other namespaces first and a vanilla minecraft
     * entity last, so every listed type resolves without other content loaded. Unknown types fall
     * back to a wolf.
     */
    private static List<String> summonEntityCandidates(String type) {
        return switch (type) {
            case "summoner_grimoire" -> List.of("minecraft:wolf");
            case "grimoire_spider_brood" -> List.of("arphex:spider_brood", "minecraft:spider");
            case "grimoire_tarantula" -> List.of("arphex:tamed_tarantula", "arphex:spider_lurker", "minecraft:spider");
            case "grimoire_beetle_bulwark" -> List.of("arphex:beetle_bulwark", "minecraft:wolf");
            case "necromancer_grimoire" -> List.of("minecraft:skeleton");
            case "grimoire_bone_imp" -> List.of("born_in_chaos_v1:bone_imp_minion", "born_in_chaos_v1:bone_imp", "minecraft:zombie");
            case "grimoire_spirit_assistant" -> List.of("born_in_chaos_v1:controlled_spiritual_assistant", "born_in_chaos_v1:spirit_guide_assistant", "minecraft:vex");
            case "grimoire_undead_knight" -> List.of("mcb:undead_knight", "born_in_chaos_v1:skeleton_thrasher", "minecraft:wither_skeleton");
            default -> List.of("minecraft:wolf");
        };
    }

    /**
     * For adopted staff summons, the necromancer summon-undead skill extends the duration by 4%
     * per level, capped at 60%. At level 10, an 1800-tick base becomes 1800 + 1800*40/100 = 2520.
     * The expiry is stored as absolute game time.
     */
    public static void markMinion(ServerPlayer owner, Mob mob, String type, int durationTicks) {
        if ("external_staff_summon".equals(type)) {
            int undead = GrandiaPlayerData.getGrandiaClass(owner.getUUID()) == GrandiaClass.NECROMANCER
                    ? GrandiaPlayerData.getSkillLevel(owner.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD)
                    : 0;
            durationTicks += durationTicks * Math.min(60, undead * 4) / 100;
        }

        long until = owner.level().getGameTime() + durationTicks;
        mob.addTag(TAG_SUMMONED_MINION);
        CompoundTag data = mob.getPersistentData();
        data.putBoolean(TAG_SUMMONED_MINION, true);
        data.putString(TAG_SUMMON_OWNER, owner.getUUID().toString());
        data.putLong(TAG_SUMMON_UNTIL, until);
        data.putString(TAG_SUMMON_TYPE, type);
        mob.setPersistenceRequired();
        mob.setCustomName(Component.translatable("entity.grandia_dungeons.summoned_minion"));
        mob.setCustomNameVisible(false);
        // Resistance lasts the whole summon and glowing only 80 ticks (4 seconds); both are
        // ambient, have no particles and show an icon.
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, durationTicks, 0, true, false, true));
        mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, true, false, true));
        // Grimoire summons are scaled by scaleMinion inside summon, so only adopted mobs are
        // scaled here.
        if ("external_staff_summon".equals(type)) {
            scaleExternalStaffSummon(owner, mob);
            GrandiaSubclassEffects.scaleSummon(owner, mob, type);
        }
    }

    /**
     * HP is multiplied by 1 plus 5% per upgrade plus 4% per defense level. Damage gains 0.5 per
     * upgrade, 0.7 per power level and 0.08 per player level above 1. For example, upgrade 4,
     * defense 5, power 3 and level 11 give HP x1.40 and damage +2.0+2.1+0.8 = +4.9.
     */
    private static void scaleMinion(ServerPlayer player, ItemStack stack, Mob mob, String type) {
        int upgrade = GrandiaEquipment.upgradeLevel(stack);
        int powerSkill = skillPower(player, type);
        int defenseSkill = skillDefense(player, type);
        double hpMul = 1.0D + upgrade * 0.05D + defenseSkill * 0.04D;
        double damageBonus = upgrade * 0.5D + powerSkill * 0.7D + Math.max(0, GrandiaPlayerData.getLevel(player.getUUID()) - 1) * 0.08D;

        AttributeInstance maxHp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) {
            // HP has a floor of 6, and health is refilled so the mob spawns at its new maximum.
            maxHp.setBaseValue(Math.max(6.0D, maxHp.getBaseValue() * hpMul));
            mob.setHealth(mob.getMaxHealth());
        }
        AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(Math.max(1.0D, damage.getBaseValue() + damageBonus));
        }
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // Only summoner types get extra movement speed, 1% per minion-buffs level.
        if (speed != null && "summoner".equals(school(type))) {
            speed.setBaseValue(speed.getBaseValue() * (1.0D + skillBuffs(player) * 0.01D));
        }
        AttributeInstance followRange = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange != null) {
            int followSkill = "summoner".equals(school(type))
                    ? skillBuffs(player)
                    : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD);
            // Follow range grows by 0.45 per relevant skill level; the max keeps it from
            // shrinking.
            followRange.setBaseValue(Math.max(followRange.getBaseValue(), followRange.getBaseValue() + followSkill * 0.45D));
        }
        GrandiaSubclassEffects.scaleSummon(player, mob, type);
    }

    /**
     * Adopted mobs of non-necromancer owners stay unscaled. Follow range is raised to at least 24
     * plus the summon-undead level.
     */
    private static void scaleExternalStaffSummon(ServerPlayer owner, Mob mob) {
        if (GrandiaPlayerData.getGrandiaClass(owner.getUUID()) != GrandiaClass.NECROMANCER) {
            return;
        }

        int undead = GrandiaPlayerData.getSkillLevel(owner.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD);
        int power = GrandiaPlayerData.getSkillLevel(owner.getUUID(), GrandiaSkill.NECROMANCER_MINION_POWER);
        int magic = GrandiaPlayerData.getSkillLevel(owner.getUUID(), GrandiaSkill.NECROMANCER_MAGIC_DAMAGE);
        AttributeInstance maxHp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) {
            maxHp.setBaseValue(Math.max(6.0D, maxHp.getBaseValue() * (1.0D + undead * 0.04D)));
            mob.setHealth(mob.getMaxHealth());
        }
        AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(Math.max(1.0D, damage.getBaseValue() + power * 0.65D + magic * 0.20D));
        }
        AttributeInstance followRange = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange != null) {
            followRange.setBaseValue(Math.max(followRange.getBaseValue(), 24.0D + undead));
        }
    }

    /**
     * Searches along a ray set by the player's yaw plus 1.9 radians per index, at radii 2 through
     * 5. The first safe spot found wins; otherwise the player's own block is returned.
     */
    private static BlockPos safeSummonPos(ServerPlayer player, int index) {
        double angle = player.getYRot() * (Math.PI / 180.0D) + index * 1.9D;
        BlockPos fallback = player.blockPosition();
        for (int radius = 2; radius <= 5; radius++) {
            BlockPos pos = BlockPos.containing(
                    player.getX() + Math.cos(angle) * radius,
                    player.getY(),
                    player.getZ() + Math.sin(angle) * radius
            );
            BlockPos safe = safePos(player.serverLevel(), pos, fallback);
            // safePos signals failure by returning the fallback, so a safe spot equal to the
            // player's own block is treated as not found.
            if (!safe.equals(fallback)) {
                return safe;
            }
        }
        return fallback;
    }

    /**
     * Scans 3x3 layers from 2 above to 2 below the target, top down. A position qualifies if it is
     * inside the dungeon on the fallback's floor, stands on a full collision block, and has two
     * air blocks for the mob.
     */
    private static BlockPos safePos(ServerLevel level, BlockPos target, BlockPos fallback) {
        int floor = GrandiaDungeonGenerator.getFloorForPos(fallback);
        for (int y = 2; y >= -2; y--) {
            for (BlockPos pos : BlockPos.betweenClosed(target.offset(-1, y, -1), target.offset(1, y, 1))) {
                if (!GrandiaDungeonGenerator.isInsideDungeon(pos)
                        || GrandiaDungeonGenerator.getFloorForPos(pos) != floor) {
                    continue;
                }
                if (level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below())
                        && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.above()).isAir()) {
                    // betweenClosed reuses one mutable position, so the result must be copied
                    // before it is returned.
                    return pos.immutable();
                }
            }
        }
        return fallback;
    }

    /**
     * Grants one charge per full interval since the last recharge tick, then advances that tick by
     * the intervals used so partial progress carries over. For example, interval 1200, last 1000,
     * now 3700 and 1 charge give gained 2, charges 3 and last 3400. At full charges the clock is
     * set to now, so time spent full is not banked.
     */
    private static void recharge(ServerPlayer player, ItemStack stack, String type, long now) {
        initCharges(stack, type, now);
        int max = maxCharges(player, stack, type);
        int charges = Mth.clamp(tag(stack).getInt(TAG_GRIMOIRE_CHARGES), 0, max);
        // Stores the player-aware maximum; initCharges, called just above, stores the stack-only
        // one, so the stored value reflects whichever ran last.
        if (tag(stack).getInt(TAG_GRIMOIRE_MAX_CHARGES) != max) {
            putInt(stack, TAG_GRIMOIRE_MAX_CHARGES, max);
        }
        if (charges >= max) {
            putLong(stack, TAG_GRIMOIRE_LAST_RECHARGE, now);
            return;
        }

        long last = tag(stack).getLong(TAG_GRIMOIRE_LAST_RECHARGE);
        int interval = rechargeTicks(player, stack, type);
        // The interval is floored at 1 to avoid dividing by zero, and a last tick in the future
        // yields no gain.
        int gained = (int) Math.max(0L, (now - last) / Math.max(1, interval));
        if (gained > 0) {
            putInt(stack, TAG_GRIMOIRE_CHARGES, Math.min(max, charges + gained));
            putLong(stack, TAG_GRIMOIRE_LAST_RECHARGE, last + (long) gained * interval);
        }
    }

    /**
     * Fills only gaps: missing charges start at the stack-only maximum, negative charges become 0,
     * and a missing last-recharge tick gets now. The stored maximum is always refreshed, and the
     * data is rewritten on every call.
     */
    private static void initCharges(ItemStack stack, String type, long now) {
        CompoundTag data = tag(stack);
        int max = maxCharges(stack, type);
        if (data.getInt(TAG_GRIMOIRE_MAX_CHARGES) != max) {
            data.putInt(TAG_GRIMOIRE_MAX_CHARGES, max);
        }
        if (!data.contains(TAG_GRIMOIRE_CHARGES)) {
            data.putInt(TAG_GRIMOIRE_CHARGES, max);
        } else {
            data.putInt(TAG_GRIMOIRE_CHARGES, Math.max(0, data.getInt(TAG_GRIMOIRE_CHARGES)));
        }
        if (!data.contains(TAG_GRIMOIRE_LAST_RECHARGE)) {
            data.putLong(TAG_GRIMOIRE_LAST_RECHARGE, now);
        }
        setTag(stack, data);
    }

    /**
     * The base is 2 for the two brood-style loot types and 1 otherwise. Upgrades add one per 15
     * levels. Skills add one per 5 summoner summon-count levels or one per 6 summon-undead levels.
     * The total is clamped to 1–4.
     */
    private static int summonCount(ServerPlayer player, ItemStack stack, String type) {
        int base = switch (type) {
            case "grimoire_spider_brood" -> 2;
            case "grimoire_bone_imp" -> 2;
            default -> 1;
        };
        int upgradeBonus = GrandiaEquipment.upgradeLevel(stack) / 15;
        int skillBonus = "summoner".equals(school(type))
                ? GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_SUMMON_COUNT) / 5
                : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD) / 6;
        return Mth.clamp(base + upgradeBonus + skillBonus, 1, 4);
    }

    /**
     * Seconds are 30 plus 2 per upgrade plus 4 per skill level, turned into ticks, then a subclass
     * bonus computed from that base is added. For example, upgrade 5 and skill 3 give
     * 20*(30+10+12) = 1040 ticks before the bonus.
     */
    private static int durationTicks(ServerPlayer player, ItemStack stack, String type) {
        int upgrade = GrandiaEquipment.upgradeLevel(stack);
        int skill = "summoner".equals(school(type))
                ? GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_SUMMON_DURATION)
                : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD);
        int base = 20 * (30 + upgrade * 2 + skill * 4);
        return base + GrandiaSubclassEffects.durationBonusTicks(player, type, base);
    }

    /**
     * Stack-only maximum: 3 for starters (types ending in "grimoire") and 2 for loot types, plus
     * one per 12 upgrades, clamped to 1–5.
     */
    private static int maxCharges(ItemStack stack, String type) {
        int base = type.endsWith("grimoire") ? 3 : 2;
        return Mth.clamp(base + GrandiaEquipment.upgradeLevel(stack) / 12, 1, 5);
    }

    /**
     * Adds skill and subclass bonuses when a player is given, then clamps to 1–7, so it can exceed
     * the stack-only cap of 5.
     */
    private static int maxCharges(ServerPlayer player, ItemStack stack, String type) {
        int max = maxCharges(stack, type);
        if (player != null) {
            if ("summoner".equals(school(type))) {
                max += GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_SUMMON_COUNT) / 8;
                max += GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_MINION_BUFFS) / 10;
            } else {
                max += GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD) / 9;
            }
            max += GrandiaSubclassEffects.maxGrimoireChargesBonus(player, type);
        }
        return Mth.clamp(max, 1, 7);
    }

    /**
     * Charge count shown in the tooltip, clamped against the stack-only maximum.
     */
    private static int charges(ItemStack stack, String type) {
        return Mth.clamp(tag(stack).getInt(TAG_GRIMOIRE_CHARGES), 0, maxCharges(stack, type));
    }

    /**
     * Starts at 1400 ticks (70 seconds), minus 18 per upgrade and 20 per skill level, floored at
     * 300. The subclass multiplier is then applied with a floor of 200, and with no player only
     * upgrades count. For example, upgrade 10 and skill 20 give 1400-180-400 = 820 ticks.
     */
    private static int rechargeTicks(ServerPlayer player, ItemStack stack, String type) {
        int upgrade = GrandiaEquipment.upgradeLevel(stack);
        int skill = player == null ? 0 : "summoner".equals(school(type))
                ? GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_MINION_BUFFS)
                : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_MAGIC_DAMAGE);
        int ticks = Math.max(300, 1_400 - upgrade * 18 - skill * 20);
        return (int) Math.max(200.0D, ticks * (player == null ? 1.0D : GrandiaSubclassEffects.grimoireCooldownMultiplier(player)));
    }

    /**
     * Starts at 360 ticks (18 seconds), minus 4 per upgrade and 5 per skill level, floored at 80.
     * The subclass multiplier is then applied with a floor of 60. For example, upgrade 10 and
     * skill 10 give 360-40-50 = 270 ticks.
     */
    private static int cooldownTicks(ServerPlayer player, ItemStack stack, String type) {
        int upgrade = GrandiaEquipment.upgradeLevel(stack);
        int skill = player == null ? 0 : "summoner".equals(school(type))
                ? GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_MINION_BUFFS)
                : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_CURSES);
        int ticks = Math.max(80, 360 - upgrade * 4 - skill * 5);
        return (int) Math.max(60.0D, ticks * (player == null ? 1.0D : GrandiaSubclassEffects.grimoireCooldownMultiplier(player)));
    }

    /**
     * Any type whose school is not summoner, including unknown types, reads the necromancer skill.
     */
    private static int skillPower(ServerPlayer player, String type) {
        return "summoner".equals(school(type))
                ? GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_SUMMON_POWER)
                : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_MINION_POWER);
    }

    private static int skillDefense(ServerPlayer player, String type) {
        return "summoner".equals(school(type))
                ? GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_SUMMON_DEFENSE)
                : GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.NECROMANCER_SUMMON_UNDEAD);
    }

    private static int skillBuffs(ServerPlayer player) {
        return GrandiaPlayerData.getSkillLevel(player.getUUID(), GrandiaSkill.SUMMONER_MINION_BUFFS);
    }

    private static String normalizeType(String type, ItemStack stack) {
        return normalizeType(type, stack, "");
    }

    /**
     * The given type and the stored type are lower-cased before matching, while the item path is
     * compared as it is.
     */
    private static String normalizeType(String type, ItemStack stack, String fallbackSchool) {
        String direct = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (isGrimoireType(direct)) {
            return direct;
        }
        if (!stack.isEmpty()) {
            CompoundTag data = tag(stack);
            String actual = data.getString("grandia_actual_type").toLowerCase(Locale.ROOT);
            if (isGrimoireType(actual)) {
                return actual;
            }
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            if (isGrimoireType(itemId)) {
                return itemId;
            }
        }
        return "necromancer".equals(fallbackSchool) ? "necromancer_grimoire" : "summoner_grimoire";
    }

    /**
     * Unknown types give an empty string, which canUseClass and itemForType treat as having no
     * school.
     */
    private static String school(String type) {
        if (NECROMANCER_GRIMOIRES.contains(type)) {
            return "necromancer";
        }
        if (SUMMONER_GRIMOIRES.contains(type)) {
            return "summoner";
        }
        return "";
    }

    private static Item itemForType(String type) {
        return "necromancer".equals(school(type)) ? GrandiaItems.NECROMANCER_GRIMOIRE.get()
                : "summoner".equals(school(type)) ? GrandiaItems.SUMMONER_GRIMOIRE.get() : null;
    }

    /**
     * Each known type gets its own custom model data value, so one item can render as several
     * grimoires; unknown types leave the model component untouched.
     */
    private static void applyModel(ItemStack stack, String type) {
        int modelData = switch (type) {
            case "summoner_grimoire" -> 1201;
            case "grimoire_spider_brood" -> 1202;
            case "grimoire_tarantula" -> 1203;
            case "grimoire_beetle_bulwark" -> 1204;
            case "necromancer_grimoire" -> 1205;
            case "grimoire_bone_imp" -> 1206;
            case "grimoire_spirit_assistant" -> 1207;
            case "grimoire_undead_knight" -> 1208;
            default -> 0;
        };
        if (modelData > 0) {
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(modelData));
        }
    }

    /**
     * Rounds up to whole seconds with a minimum of 1: 0 ticks and 20 ticks both show 1, and 21
     * shows 2.
     */
    private static long seconds(long ticks) {
        return Math.max(1L, (ticks + 19L) / 20L);
    }

    /**
     * Returns a copy of the custom data, or a fresh tag for an empty stack, so callers must write
     * changes back through setTag.
     */
    private static CompoundTag tag(ItemStack stack) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Writes to an empty stack are dropped.
     */
    private static void setTag(ItemStack stack, CompoundTag tag) {
        if (!stack.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * Each call copies the whole custom data, sets one key and replaces the component.
     */
    private static void putInt(ItemStack stack, String key, int value) {
        CompoundTag data = tag(stack);
        data.putInt(key, value);
        setTag(stack, data);
    }

    private static void putLong(ItemStack stack, String key, long value) {
        CompoundTag data = tag(stack);
        data.putLong(key, value);
        setTag(stack, data);
    }
}
