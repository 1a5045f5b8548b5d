/*
 * Implements single-use runes. Each rune resolves its type through GrandiaEquipment.actualTypeOr,
 * applies it on the server and is consumed only when the effect reports success. inventoryTick
 * normalizes the held stack on each server tick, as the potion item does. Remove-curse,
 * identification and upgrade hand their work to GrandiaEquipment and can fail. The other types
 * always succeed and mostly give the player a short status effect.
 */
package ru.rensafen.dungeons.item;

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

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.dungeon.GrandiaEquipment;

public class GrandiaRuneItem extends Item {
    private final String type;

    public GrandiaRuneItem(String type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            GrandiaEquipment.normalizeStackableConsumable(player, stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The hand is passed on so that the GrandiaEquipment calls know which hand holds the
            // rune.
            boolean applied = apply(serverPlayer, hand, GrandiaEquipment.actualTypeOr(stack, type));
            if (!applied) {
                // A failed rune is returned unconsumed with a fail result, so the player keeps it.
                return InteractionResultHolder.fail(stack);
            }
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Returns whether the rune took effect; use() consumes the rune only on true.
     */
    private static boolean apply(ServerPlayer player, InteractionHand hand, String type) {
        boolean applied = switch (type) {
            // For these two types, success depends entirely on the result of the GrandiaEquipment
            // call.
            case "rune_of_remove_curse" -> GrandiaEquipment.removeCurseFromCarriedItems(player, hand, true);
            case "rune_of_identification" -> GrandiaEquipment.identifyFirstAvailable(player, hand);
            case "rune_of_upgrade" -> {
                // The 20-second Strength and Resistance bonus is granted only when an upgrade
                // actually happened.
                if (!GrandiaEquipment.upgradeHeldOrEquippedWithScroll(player, hand)) {
                    yield false;
                }
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 20 * 20, 0));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 20 * 20, 0));
                yield true;
            }
            case "rune_of_mapping" -> {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 20 * 20, 0));
                yield true;
            }
            case "rune_of_blink" -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 4, 2));
                yield true;
            }
            case "rune_of_shielding" -> {
                player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 20 * 30, 1));
                yield true;
            }
            case "rune_of_fire" -> {
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20 * 30, 0));
                yield true;
            }
            case "rune_of_recharge" -> {
                // Reports success whatever the recharge call did, so the rune is consumed even
                // when no wand is held.
                GrandiaEquipment.rechargeHeldWands(player);
                yield true;
            }
            case "rune_of_frost" -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 5, 0));
                yield true;
            }
            case "rune_of_poison" -> {
                player.addEffect(new MobEffectInstance(MobEffects.POISON, 20 * 4, 0));
                yield true;
            }
            // An unknown type counts as success, so the rune is consumed with no effect.
            default -> true;
        };
        GrandiaDungeons.LOGGER.debug("[Grandia] Rune used: type={}, effect={}", type, applied ? "rune_specific" : "failed");
        return applied;
    }
}
