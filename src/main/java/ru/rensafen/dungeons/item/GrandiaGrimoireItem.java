package ru.rensafen.dungeons.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import ru.rensafen.dungeons.system.GrandiaGrimoireSummons;

/**
 * One item per school ("summoner" or "necromancer"). The stack's stored type picks the summon; the
 * school only gives the fallback type.
 */
public class GrandiaGrimoireItem extends Item {
    private final String school;

    public GrandiaGrimoireItem(String school, Properties properties) {
        super(properties);
        this.school = school;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // cast reports its own failure (wrong class, cooldown, no charges) to the player.
            boolean cast = GrandiaGrimoireSummons.cast(serverPlayer, stack, GrandiaGrimoireSummons.grimoireType(stack, school));
            return cast ? InteractionResultHolder.success(stack) : InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        GrandiaGrimoireSummons.appendTooltip(stack, tooltip, flag, school);
    }
}
