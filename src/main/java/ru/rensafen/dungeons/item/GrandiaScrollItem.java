/*
 * Implements a scroll whose effect is picked when it is used, not fixed by its item. On the
 * server, use discovers the scroll and resolves the type from the stack, with the item's own type
 * passed as the default. It then runs apply and removes one scroll from the stack only when apply
 * returns true and the player is not in creative mode. Each inventory tick normalizes the stack on
 * the server, and getName may swap in a hidden name for the "scroll" group.
 */
package ru.rensafen.dungeons.item;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.rensafen.dungeons.data.GrandiaPlayerData;
import ru.rensafen.dungeons.dungeon.GrandiaDungeonGenerator;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;
import ru.rensafen.dungeons.network.RevealDungeonMapPayload;

public class GrandiaScrollItem extends Item {
    private final String type;
    /**
     * The constructor's type is only the fallback handed to actualTypeOr, so two stacks of this
     * item can run different effects.
     */
    public GrandiaScrollItem(String type, Properties properties) { super(properties); this.type=type; }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Runs only on the server and only for player holders, and it repeats on every tick the
        // stack sits in that inventory.
        if (!level.isClientSide && entity instanceof ServerPlayer player) GrandiaEquipment.normalizeStackableConsumable(player, stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        Component hidden = GrandiaEquipment.hiddenDisplayName(stack, "scroll");
        // A non-null hidden name replaces the registered name, and null falls back to the normal
        // one.
        return hidden != null ? hidden : super.getName(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if(!level.isClientSide && player instanceof ServerPlayer serverPlayer){
            // Discovery happens before apply, so it still takes place when the scroll then fails
            // and is kept.
            GrandiaEquipment.discoverConsumable(serverPlayer, stack);
            String actualType = GrandiaEquipment.actualTypeOr(stack, type);
            // A failed effect returns fail before the shrink, so the scroll is not spent.
            if (!apply(serverPlayer, hand, actualType)) return InteractionResultHolder.fail(stack);
            if(!player.getAbilities().instabuild) stack.shrink(1);
        }
        // The client always reports success, and the real outcome is decided on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private static boolean apply(ServerPlayer player, InteractionHand hand, String type){
        // Unknown types reach default, which returns true, so the scroll is used up with no
        // effect.
        return switch(type){
            case "scroll_of_upgrade" -> GrandiaEquipment.upgradeHeldOrEquippedWithScroll(player, hand);
            case "scroll_of_remove_curse" -> GrandiaEquipment.removeCurseFromHeldOrEquipped(player, hand);
            case "scroll_of_identification" -> GrandiaEquipment.identifyFirstAvailable(player, hand);
            case "scroll_of_teleportation" -> {
                BlockPos origin = player.blockPosition();
                int floor = GrandiaDungeonGenerator.getFloorForPos(origin);
                // If the position gives no positive floor, the player's stored floor is used,
                // clamped to at least 1, so a stored 0 becomes floor 1.
                if (floor <= 0) floor = Math.max(1, GrandiaPlayerData.getFloor(player.getUUID()));
                BlockPos target = GrandiaDungeonGenerator.findRandomSafeTeleportPos(
                        player.serverLevel(), floor, new Random(player.getRandom().nextLong()), origin);
                // the generator hands back the origin when no safe spot was found
                if (target.equals(origin)) {
                    player.displayClientMessage(Component.translatable("message.grandia_dungeons.teleport_failed"), true);
                    yield false;
                }
                // Adding 0.5 to X and Z puts the player at the center of the target block.
                player.teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
                // Clearing velocity and fall distance keeps momentum or a pending fall from
                // carrying over to the new spot, and 60 ticks of Resistance at amplifier 1 gives
                // level II for 3 seconds.
                player.setDeltaMovement(0, 0, 0);
                player.resetFallDistance();
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1));
                yield true;
            }
            case "scroll_of_mapping", "scroll_of_magic_mapping" -> {
                // 1800 ticks gives 90 seconds of Night Vision.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1800, 0));
                int floor = GrandiaDungeonGenerator.getFloorForPos(player.blockPosition());
                if (floor <= 0) floor = Math.max(1, GrandiaPlayerData.getFloor(player.getUUID()));
                byte[] tiles = GrandiaDungeonGenerator.buildMinimapReveal(player.serverLevel(), floor);
                // The reveal data goes only to the reading player, tagged with the resolved floor.
                PacketDistributor.sendToPlayer(player, new RevealDungeonMapPayload(floor, tiles));
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.mapping_revealed"), true);
                yield true;
            }
            case "scroll_of_lullaby" -> {
                // 240 ticks gives 12 seconds of Regeneration I.
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, 0));
                yield true;
            }
            case "scroll_of_rage" -> {
                // 600 ticks at amplifier 1 gives 30 seconds of Strength II.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 1));
                yield true;
            }
            case "scroll_of_recharging" -> {
                // The recharge call's result is not checked, so this scroll is always consumed.
                GrandiaEquipment.rechargeHeldWands(player);
                yield true;
            }
            case "scroll_of_mirror_image" -> {
                // 900 ticks at amplifier 1 gives 45 seconds of Absorption II.
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 900, 1));
                yield true;
            }
            default -> true;
        };
    }
}
