package ru.rensafen.dungeons.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ru.rensafen.dungeons.dungeon.GrandiaEquipment;

/**
 * Seeds are alchemy ingredients only: the alchemy table reads their type from the stack or the
 * registry path, so the item itself does nothing when used.
 */
public class GrandiaSeedItem extends Item {
    /**
     * The type equals the registry path, which is where the alchemy table and the bags read it, so
     * it is not kept here.
     */
    public GrandiaSeedItem(String type, Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            // Seeds are stackable consumables like runes, so carried stacks are kept mergeable.
            GrandiaEquipment.normalizeStackableConsumable(player, stack);
        }
    }
}
