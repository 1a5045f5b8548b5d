// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A stack lying in the level. A pick-up delay of 32767 never counts down. */
public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); setOnGround(false); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack == null ? ItemStack.EMPTY : stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }

    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // falls with gravity and air drag; slides to a stop on the ground
        if (!onGround() || getDeltaMovement().lengthSqr() > 1.0E-6) {
            move(getDeltaMovement().add(0.0, -0.04, 0.0));
            Vec3 v = getDeltaMovement().add(0.0, -0.04, 0.0).scale(0.98);
            setDeltaMovement(onGround() ? new Vec3(v.x * 0.5, 0.0, v.z * 0.5) : v);
        }
        if (getY() < level.getMinBuildHeight() - 64) discard();
        if (item.isEmpty()) discard();
    }
}
