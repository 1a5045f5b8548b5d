// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private ItemStack firedFromWeapon = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /** The bow or crossbow this arrow was shot from (empty when none). */
    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public void setWeaponItem(ItemStack weapon) { firedFromWeapon = weapon == null ? ItemStack.EMPTY : weapon; }
}
