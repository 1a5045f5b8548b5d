/*
 * Defines the dew flask item, which keeps a dew amount and a capacity in the stack's custom data
 * component. The static helpers dew, setDew, capacity and prepareStarterWinebag read and write
 * that data for this class and for other code. On the server, using a waterskin in the main hand
 * with an ankh in the offhand tries to turn the ankh into a blessed ankh. That attempt needs a
 * full flask and empties it. Any other waterskin use goes to GrandiaGrassDew.useWinebag.
 */
package ru.rensafen.dungeons.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;

import ru.rensafen.dungeons.GrandiaDungeons;
import ru.rensafen.dungeons.registry.GrandiaItems;
import ru.rensafen.dungeons.system.GrandiaGrassDew;

public class DewFlaskItem extends Item
{
    /**
     * Older dew key; dew() reads it only when TAG_DEW_AMOUNT is absent, and every writer here
     * updates both keys.
     */
    public static final String TAG_DEW = "grandia_dew";
    public static final String TAG_DEW_AMOUNT = "grandia_dew_amount";
    /**
     * Per-stack capacity; a value of zero or less, including an absent key, falls back to
     * GrandiaGrassDew.WINEBAG_CAPACITY in capacity().
     */
    public static final String TAG_DEW_CAPACITY = "grandia_dew_capacity";

    public DewFlaskItem(Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.getItemInHand(hand);

        // The server does all the checks. On the client, or for a player that is not a
        // ServerPlayer, success is returned without checking anything.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer)
        {
            // Blessing needs the waterskin in the main hand and the ankh in the offhand; with the
            // hands swapped the use falls through to the winebag path below.
            if (stack.is(GrandiaItems.WATERSKIN.get()) && hand == InteractionHand.MAIN_HAND
                    && serverPlayer.getOffhandItem().is(GrandiaItems.ANKH.get()))
            {
                GrandiaDungeons.LOGGER.debug(
                        "[Grandia] Blessed ankh create attempt: dew={}, hasAnkhOffhand={}",
                        dew(stack),
                        true
                );

                if (!tryBlessAnkh(serverPlayer, stack))
                {
                    return InteractionResultHolder.fail(stack);
                }

                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }

            if (stack.is(GrandiaItems.WATERSKIN.get()))
            {
                GrandiaDungeons.LOGGER.debug("[Grandia] Winebag used for healing instead of blessing");
            }
            // A waterskin that useWinebag rejects, and any DewFlaskItem that is not a waterskin,
            // gets a fail result on the server.
            if (stack.is(GrandiaItems.WATERSKIN.get()) && GrandiaGrassDew.useWinebag(serverPlayer, stack))
            {
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
            }
            return InteractionResultHolder.fail(stack);
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag
    )
    {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);

        // Only the waterskin shows the dew line, formatted as the current dew followed by the
        // capacity.
        if (stack.is(GrandiaItems.WATERSKIN.get()))
        {
            tooltipComponents.add(Component.translatable(
                    "tooltip.grandia_dungeons.winebag_dew",
                    dew(stack),
                    capacity(stack)
            ));
        }
    }

    public static int dew(ItemStack stack)
    {
        // copyTag gives a detached copy, so reading from it never changes the stack; a missing key
        // reads as 0.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.contains(TAG_DEW_AMOUNT))
        {
            return tag.getInt(TAG_DEW_AMOUNT);
        }
        return tag.getInt(TAG_DEW);
    }

    public static void setDew(ItemStack stack, int dew)
    {
        // Clamps into the range 0 to capacity; with a capacity of 32, setDew(40) stores 32 and
        // setDew(-5) stores 0.
        int clamped = Math.max(0, Math.min(dew, capacity(stack)));
        // Changes to the copied tag take effect only after the stack.set call at the end writes
        // them back.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt(TAG_DEW, clamped);
        tag.putInt(TAG_DEW_AMOUNT, clamped);
        // Writing the capacity back stores the fallback default into the stack, so later changes
        // to WINEBAG_CAPACITY do not alter a flask that has already been written.
        tag.putInt(TAG_DEW_CAPACITY, capacity(stack));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int capacity(ItemStack stack)
    {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int current = tag.getInt(TAG_DEW_CAPACITY);
        return current > 0 ? current : GrandiaGrassDew.WINEBAG_CAPACITY;
    }

    /**
     * Resets the stack to an empty starter flask, writing both dew keys and the default capacity,
     * and marks it with the starter and utility flags.
     */
    public static void prepareStarterWinebag(ItemStack stack)
    {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean("grandia_starter_item", true);
        tag.putBoolean("grandia_utility_item", true);
        tag.putInt(TAG_DEW, 0);
        tag.putInt(TAG_DEW_AMOUNT, 0);
        tag.putInt(TAG_DEW_CAPACITY, GrandiaGrassDew.WINEBAG_CAPACITY);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Makes the stack unbreakable; the false argument hides the unbreakable line in the
        // tooltip.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
    }

    /**
     * Returns false without changing anything unless the flask is full. On success it consumes one
     * offhand ankh, empties the flask and hands over one blessed ankh.
     */
    private static boolean tryBlessAnkh(ServerPlayer player, ItemStack winebag)
    {
        int dew = dew(winebag);
        int capacity = capacity(winebag);
        // Both the stored dew and the capacity must reach the default capacity, so a flask whose
        // stored capacity is below the default can never bless.
        if (dew < GrandiaGrassDew.WINEBAG_CAPACITY || capacity < GrandiaGrassDew.WINEBAG_CAPACITY)
        {
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.blessed_ankh_need_dew"), true);
            GrandiaDungeons.LOGGER.debug("[Grandia] Blessed ankh failed: dew={}/32", dew);
            return false;
        }

        ItemStack offhand = player.getOffhandItem();
        // The ankh is shrunk before the isEmpty check so that a single ankh is replaced in place
        // in the offhand.
        offhand.shrink(1);
        setDew(winebag, 0);

        ItemStack blessedAnkh = new ItemStack(GrandiaItems.BLESSED_ANKH.get());
        // If the offhand still holds ankhs, the blessed ankh goes into the inventory instead, and
        // is dropped at the player's feet when the inventory is full.
        if (offhand.isEmpty())
        {
            player.setItemInHand(InteractionHand.OFF_HAND, blessedAnkh);
        }
        else if (!player.addItem(blessedAnkh))
        {
            player.drop(blessedAnkh, false);
        }

        // Passing null as the player makes the sound play for everyone nearby, the user included.
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS,
                0.7F,
                1.35F
        );
        player.displayClientMessage(Component.translatable("message.grandia_dungeons.ankh_blessed_dew"), true);
        GrandiaDungeons.LOGGER.debug("[Grandia] Blessed ankh created from winebag");
        return true;
    }
}
