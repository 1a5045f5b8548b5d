// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob towards what it is told to look at. */
public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity target, float maxYaw, float maxPitch) {
        double dx = target.getX() - mob.getX(), dz = target.getZ() - mob.getZ();
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }
}
