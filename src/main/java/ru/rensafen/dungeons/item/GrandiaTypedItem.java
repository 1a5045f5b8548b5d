/*
 * Implements a generic item that holds a type string and a group string. The group selects the
 * hidden display name, and using the item on the server tries to equip the held stack as an
 * accessory, passing when that does not happen.
 */
package ru.rensafen.dungeons.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;

public class GrandiaTypedItem extends Item {
    private final String grandiaType;
    /**
     * The group is the key passed to hiddenDisplayName, while the type is only exposed through its
     * getter here.
     */
    private final String grandiaGroup;

    public GrandiaTypedItem(String grandiaType, String grandiaGroup, Properties properties) {
        super(properties);
        this.grandiaType = grandiaType;
        this.grandiaGroup = grandiaGroup;
    }

    public String grandiaType() {
        return grandiaType;
    }

    public String grandiaGroup() {
        return grandiaGroup;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component hidden = GrandiaEquipment.hiddenDisplayName(stack, grandiaGroup);
        return hidden != null ? hidden : super.getName(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            if (GrandiaEquipment.equipHeldAccessory(serverPlayer, hand)) {
                // The result stack is re-read from the hand after equipping, so it reflects
                // whatever the hand holds at that point.
                return InteractionResultHolder.sidedSuccess(serverPlayer.getItemInHand(hand), false);
            }
        }
        // Failed equips and every client-side call pass, leaving the use to other handlers.
        return InteractionResultHolder.pass(stack);
    }
}
