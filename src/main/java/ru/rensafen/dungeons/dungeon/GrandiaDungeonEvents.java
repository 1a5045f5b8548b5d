/*
 * Handles the server side of a dungeon run through static game-bus listeners. Each handler first
 * checks for a ServerPlayer or ServerLevel, so client-side events pass through untouched. A
 * player's death resets the player data and then the run world. Respawn and login then open class
 * selection while no class is chosen. The interaction handlers open this mod's menus and cancel
 * the event with SUCCESS, so vanilla handling does not run. Both tick handlers divide the level's
 * game time to spread work over 20-tick and 600-tick intervals.
 */
package ru.rensafen.dungeons.dungeon;

import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.data.GrandiaExtraSlotsData;
import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.data.GrandiaQuestData;
import ru.rensafen.dungeons.data.GrandiaRunTracker;
import ru.rensafen.dungeons.data.GrandiaSubclassEffects;
import ru.rensafen.dungeons.data.GrandiaSurvivalHandler;
import ru.rensafen.dungeons.inventory.GrandiaAlchemyMenu;
import ru.rensafen.dungeons.inventory.GrandiaBagMenu;
import ru.rensafen.dungeons.inventory.GrandiaQuestNpcMenu;
import ru.rensafen.dungeons.inventory.GrandiaSmithMenu;
import ru.rensafen.dungeons.inventory.GrandiaTraderMenu;
import ru.rensafen.dungeons.network.DamageIndicatorPayload;
import ru.rensafen.dungeons.network.OpenClassSelectionPayload;
import ru.rensafen.dungeons.network.ResetDungeonMapPayload;
import ru.rensafen.dungeons.registry.GrandiaBlocks;
import ru.rensafen.dungeons.system.GrandiaAlchemy;
import ru.rensafen.dungeons.system.GrandiaGrassDew;

/**
 * Game-bus events of a dungeon run: kills, deaths and new runs, NPC, table and bag menus, dungeon
 * grass, and the per-tick boss, reinforcement and torch rules.
 */
@EventBusSubscriber(modid = GrandiaDungeons.MODID)
public final class GrandiaDungeonEvents {
    /**
     * One unseeded generator shared by every player's reinforcement rolls; it is only used from
     * the server tick.
     */
    private static final Random RANDOM = new Random();

    private GrandiaDungeonEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer player) {
            resetRunAfterDeath(player);
            return;
        }
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // getInt yields 0 when the tag is missing, so an untagged mob counts as floor 1 (max(1, 0)
        // = 1).
        int floor = Math.max(1, dead.getPersistentData().getInt("grandia_floor"));
        // Either the tag or the persistent tier string makes a boss. The tier string is read again
        // below for quest credit.
        boolean boss = dead.getTags().contains("grandia_tier_boss") || "boss".equals(dead.getPersistentData().getString("grandia_tier"));
        if (boss) {
            // Boss credit goes to the players nearby, before and regardless of who the killer is.
            GrandiaBossFloorRules.markBossKilledForNearbyPlayers(dead, floor);
        }
        // The run tracker's killer: a player, a projectile's or summon's owner; a kill with no
        // player still drops the mob's loot.
        ServerPlayer killer = GrandiaRunTracker.findGrandiaKiller(dead, event.getSource());
        GrandiaExternalMobs.dropGrandiaMobLoot(level, dead.blockPosition(), dead, killer);
        if (killer == null) {
            return;
        }
        // A missing tier is passed as an empty string, since getString returns "" for absent keys.
        GrandiaQuestData.onMobKilled(killer, dead.getPersistentData().getString("grandia_tier"), boss);
        if (dead.getTags().contains("grandia_quest_elite")) {
            GrandiaQuestData.onAreaExplored(killer);
        }
        GrandiaSubclassEffects.onKill(killer, dead, event.getSource());
        // The weapon is whatever the killer holds in the main hand at death time, even for a
        // projectile or summon kill.
        GrandiaEquipment.onGrandiaMobKilledWithWeapon(killer, killer.getMainHandItem(), dead);
    }

    /**
     * Player data is reset before the world, so the run world is rebuilt for a player who, per the
     * log line, must pick a class again.
     */
    private static void resetRunAfterDeath(ServerPlayer player) {
        GrandiaDungeons.LOGGER.info("[Grandia] Death reset requires class selection: {}", player.getName().getString());
        GrandiaPlayerData.resetRunStateAfterDeath(player);
        resetRunWorld(player);
    }

    /**
     * The part of a new run that a death and a victory share, after the player data is reset.
     */
    public static void resetRunWorld(ServerPlayer player) {
        // The backpack, run stats and survival state are cleared first. The generated dungeons are
        // then cleared and the generation seed rerolled. The client is told to drop its dungeon
        // map last, after the server state is already reset.
        GrandiaExtraSlotsData.clearDungeonInventory(player.getUUID());
        GrandiaDungeons.LOGGER.info("[Grandia] Backpack reset for new run: {}", player.getName().getString());
        GrandiaRunTracker.resetCurrentRunStats(player.getUUID());
        GrandiaSurvivalHandler.resetRunSurvivalState(player);
        GrandiaDungeonGenerator.clearAllGeneratedDungeonsForNewRun(player.serverLevel());
        GrandiaDungeonGenerator.rerollRunGenerationSeed(player.serverLevel());
        PacketDistributor.sendToPlayer(player, new ResetDungeonMapPayload());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The class check decides, not the death itself, so a respawning player who still has a
        // class gets no selection screen.
        if (event.getEntity() instanceof ServerPlayer player && !GrandiaPlayerData.isClassSelected(player.getUUID())) {
            GrandiaDungeons.LOGGER.info("[Grandia] Opening class selection after death: {}", player.getName().getString());
            openClassSelection(player);
        }
    }

    /**
     * Low priority: GrandiaRunTracker's login handler loads this world's data first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Data is synced before the selection packet, so the client has the player's state
            // when the screen opens.
            GrandiaPlayerData.syncToPlayer(player);
            if (!GrandiaPlayerData.isClassSelected(player.getUUID())) {
                openClassSelection(player);
            }
        }
    }

    public static void openClassSelection(ServerPlayer player) {
        // The unlocked-class mask and the highest floor reached are read fresh from
        // GrandiaPlayerData each time the screen is sent.
        PacketDistributor.sendToPlayer(player, new OpenClassSelectionPayload(
                GrandiaPlayerData.getUnlockedClassMask(player.getUUID()),
                GrandiaPlayerData.getMaxFloorReached(player.getUUID()),
                true));
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager villager) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // An untagged villager gives "", which is blank, so ordinary villagers keep vanilla
        // trading.
        String npcId = villager.getPersistentData().getString("grandia_npc_id");
        if (npcId.isBlank()) {
            return;
        }
        Component title = villager.getName();
        // "trader" and "merchant" share one menu. Any other non-blank id opens a quest NPC menu,
        // whose id and title are written to the open buffer for the client side.
        switch (npcId) {
            case "trader", "merchant" -> player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new GrandiaTraderMenu(id, inventory), title));
            case "blacksmith" -> player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new GrandiaSmithMenu(id, inventory), title));
            default -> player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new GrandiaQuestNpcMenu(id, inventory, npcId), title),
                    buf -> GrandiaQuestNpcMenu.writeOpenData(buf, player, npcId, title.getString()));
        }
        // Cancelling with SUCCESS stops the vanilla villager trade screen from opening as well.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // With alchemy disabled, a right-click on the table falls through to normal block
        // handling.
        if (event.getEntity() instanceof ServerPlayer player && GrandiaAlchemy.enabled()
                && event.getLevel().getBlockState(event.getPos()).is(GrandiaBlocks.DUNGEON_ALCHEMY_TABLE.get())) {
            player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new GrandiaAlchemyMenu(id, inventory),
                    Component.translatable("block.grandia_dungeons.dungeon_alchemy_table")));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (!(event.getEntity() instanceof ServerPlayer player) || !GrandiaBagMenu.isBag(stack)) {
            return;
        }
        String bagType = GrandiaBagMenu.typeForBag(stack.getItem());
        // The bag gets its id before the menu is built. The menu is handed this same stack object,
        // not a copy made here.
        GrandiaBagMenu.ensureBagId(stack);
        player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new GrandiaBagMenu(id, inventory, bagType, stack),
                Component.translatable("item.grandia_dungeons." + bagType)));
        GrandiaDungeons.LOGGER.debug("[Grandia] Bag opened: type={}", bagType);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Breaking dungeon grass is cancelled, so the block is not removed through the vanilla
        // break. GrandiaGrassDew.breakGrass decides what the break does instead.
        if (event.getPlayer() instanceof ServerPlayer player && event.getLevel() instanceof ServerLevel level
                && event.getState().is(GrandiaBlocks.DUNGEON_GRASS.get())) {
            GrandiaGrassDew.breakGrass(level, event.getPos(), player);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Fixed boss HP is enforced every tick. The arena leash runs once every 20 ticks,
            // which is once a second at the normal tick rate.
            GrandiaBossFloorRules.tickFixedBossHp(level);
            if (level.getGameTime() % 20L == 0L) {
                GrandiaBossFloorRules.tickArenaLeash(level);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Boss bars update every tick for each player; only the work below is throttled.
        GrandiaCustomBossBars.tick(player);
        // Game time belongs to the level, so every player in a level hits the same ticks. At time
        // 1200, for example, both 600 and 20 divide it, and reinforcements and torches run
        // together.
        long time = player.serverLevel().getGameTime();
        // Reinforcements are tried every 30 seconds; torches count down once a second.
        if (time % 600L == 0L) {
            GrandiaDungeonGenerator.trySpawnSoftReinforcements(player.serverLevel(), player, RANDOM);
        }
        if (time % 20L == 0L) {
            // Torches burn down both in the vanilla inventory and in the extra-slot storage.
            tickTemporaryTorches(player.getInventory());
            tickTemporaryTorches(GrandiaExtraSlotsData.getStorage(player.getUUID()));
        }
    }

    /**
     * Called once every 20 ticks, so each call takes 20 ticks off the stored lifetime. For
     * example, 30 ticks left becomes 10, and on the next call -10 removes the whole stack. A
     * flagged torch with no lifetime reads 0 and is removed on its first check. Empty stacks carry
     * no custom data, so the flag reads false and they are skipped. The tag is a copy, so each new
     * lifetime is written back as a fresh component.
     */
    private static void tickTemporaryTorches(Container container) {
        boolean changed = false;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (!tag.getBoolean("grandia_temporary_torch")) {
                continue;
            }
            long left = tag.getLong("grandia_torch_lifetime_ticks") - 20L;
            if (left <= 0L) {
                container.setItem(slot, ItemStack.EMPTY);
                GrandiaDungeons.LOGGER.debug("[Grandia] Temporary torch expired: slot={}, count={}", slot, stack.getCount());
                continue;
            }
            tag.putLong("grandia_torch_lifetime_ticks", left);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            changed = true;
        }
        // The container is marked changed once per call, and only when a lifetime was rewritten.
        if (changed) {
            container.setChanged();
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {
        // getEntity is the responsible entity, so a player's arrow hits also send an indicator.
        // Self-damage sends none. The amount is the damage after the Post event's reductions.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && event.getEntity() != attacker) {
            PacketDistributor.sendToPlayer(attacker, new DamageIndicatorPayload(event.getEntity().getId(), event.getNewDamage()));
        }
    }
}
