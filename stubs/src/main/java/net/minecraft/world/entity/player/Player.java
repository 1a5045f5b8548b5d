// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;

/** A player: inventory (which also holds the hands and armour), food, abilities, item cooldowns and the open menu. */
public abstract class Player extends LivingEntity {
    /** Where messages to players go; by default the text is printed to standard output. */
    public interface MessageSink {
        void send(Player player, Component message, boolean overlay);
    }
    public static MessageSink messageSink = (player, message, overlay) -> System.out.println(message.getString());

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** The menu open now; null while none is. */
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        defineAttribute(Attributes.ATTACK_DAMAGE, 1.0);
        defineAttribute(Attributes.ATTACK_SPEED, 4.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    /** Opens the provider's menu (on the server side); empty when none opened. */
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, null); }
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return OptionalInt.empty(); }

    /** Into the inventory; false when it did not all fit. */
    public boolean addItem(ItemStack stack) { return getInventory().add(stack); }

    public void displayClientMessage(Component message, boolean overlay) { messageSink.send(this, message, overlay); }

    /** The ammunition a ranged weapon would use: arrows carried (hands first), which LivingGetProjectileEvent may replace; creative players always have one. */
    public ItemStack getProjectile(ItemStack weapon) {
        ItemStack found = ItemStack.EMPTY;
        for (ItemStack stack : List.of(getOffhandItem(), getMainHandItem())) {
            if (stack.is(Items.ARROW)) found = stack;
        }
        for (int i = 0; found.isEmpty() && i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(Items.ARROW)) found = inventory.getItem(i);
        }
        found = NeoForge.EVENT_BUS.post(new LivingGetProjectileEvent(this, weapon, found)).getProjectileItemStack();
        return found.isEmpty() && abilities.instabuild ? new ItemStack(Items.ARROW) : found;
    }

    /** Each tick the item cooldowns count down and every carried stack gets its inventoryTick. */
    @Override public void tick() {
        super.tick();
        cooldowns.tick();
        for (List<ItemStack> part : List.of(inventory.items, inventory.armor, inventory.offhand)) {
            for (int i = 0; i < part.size(); i++) {
                ItemStack stack = part.get(i);
                if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level, this, i, part == inventory.items && i == inventory.selected);
            }
        }
    }

    @Override public boolean hurt(DamageSource source, float amount) { return !abilities.invulnerable && super.hurt(source, amount); }
    /** A dead player stays in the level until it respawns. */
    @Override protected void onDied(DamageSource source) {}

    /** Throws the stack in front of the player: an item entity added to the level (null for an empty stack). */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getEyePosition().y - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setTarget(getUUID());
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level.addFreshEntity(item);
        return item;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.selected >= 0 && inventory.selected < 9 ? inventory.items.get(inventory.selected) : ItemStack.EMPTY;
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, value);
            case OFFHAND -> inventory.offhand.set(0, value);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), value);
        }
    }
}
