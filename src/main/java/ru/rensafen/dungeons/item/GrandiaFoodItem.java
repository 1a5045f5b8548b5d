/*
 * Eating raises Grandia hunger on the server by this item's nutrition, syncs player data, plays an
 * eating sound and shows the new hunger in the action bar; the client side just returns
 * sidedSuccess.
 */
package ru.rensafen.dungeons.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ru.rensafen.dungeons.data.GrandiaPlayerData;

/**
 * Dungeon food feeds Grandia hunger (0..100), not vanilla food, which GrandiaSurvivalHandler keeps
 * pinned full. Eating is instant, like drinking a potion.
 */
public class GrandiaFoodItem extends Item {
    /**
     * Used only to build the item's translation key in the eaten message.
     */
    private final String type;
    private final int nutrition;

    public GrandiaFoodItem(String type, int nutrition, Properties properties) {
        super(properties);
        this.type = type;
        this.nutrition = nutrition;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Hunger and the stack change only on the server; the client call changes nothing.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // A full stomach keeps the food, so nothing is wasted.
            if (GrandiaPlayerData.getHunger(player.getUUID()) >= 100) {
                player.displayClientMessage(Component.translatable("message.grandia_dungeons.not_hungry"), true);
                return InteractionResultHolder.fail(stack);
            }
            // addHunger clamps at 100, so the excess nutrition is lost.
            GrandiaPlayerData.addHunger(player.getUUID(), nutrition);
            // The sync comes after the add, so the client shows the new hunger.
            GrandiaPlayerData.syncToPlayer(serverPlayer);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EAT,
                    SoundSource.PLAYERS, 0.8F, 0.9F + level.random.nextFloat() * 0.2F);
            player.displayClientMessage(Component.translatable("message.grandia_dungeons.food_eaten",
                    Component.translatable("item.grandia_dungeons." + type), GrandiaPlayerData.getHunger(player.getUUID())), true);
            // Creative players eat without using up the stack.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
