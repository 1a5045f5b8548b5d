/*
 * Makes this item always render with the enchantment glint, whatever the stack holds.
 */
package ru.rensafen.dungeons.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BlessedAnkhItem extends Item
{
    public BlessedAnkhItem(Properties properties)
    {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack)
    {
        return true;
    }
}
