// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

public class Item {
    final int maxStackSize;
    final Rarity rarity;
    final FoodProperties food;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.food = properties.food;
    }

    /** The id this item was registered under in BuiltInRegistries.ITEM, or null. */
    ResourceLocation registryId() { return BuiltInRegistries.ITEM.getKey(this); }

    public String getDescriptionId() {
        ResourceLocation id = registryId();
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // This always passes, even for food. Vanilla starts eating when the item has
        // FoodProperties and the player can eat, and fails when the player cannot.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {}

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    /** This item as a holder of BuiltInRegistries.ITEM: its key, and tag tests through the registry. */
    public RegistryHolder builtInRegistryHolder() { return new RegistryHolder(this); }

    @Override public String toString() { ResourceLocation id = registryId(); return id == null ? super.toString() : id.toString(); }

    public record RegistryHolder(Item value) implements Holder<Item> {
        public ResourceKey<Item> key() {
            ResourceLocation id = value.registryId();
            // An unregistered item gives minecraft:air here, while vanilla's holder is a
            // Holder.Reference whose key() throws until registration binds it.
            return ResourceKey.create(Registries.ITEM, id == null ? ResourceLocation.withDefaultNamespace("air") : id);
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;
        FoodProperties food;

        public Properties stacksTo(int maxStackSize) { this.maxStackSize = maxStackSize; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties food(FoodProperties food) { this.food = food; return this; }
    }
}
