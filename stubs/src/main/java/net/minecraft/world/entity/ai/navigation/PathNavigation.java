// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** No path finding here: the mob walks straight toward the goal each tick until it stands next to it. */
public class PathNavigation {
    private final Mob mob;
    private Entity goal;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(Entity target, double speed) { goal = target; this.speed = speed; return target != null; }
    public void stop() { goal = null; }

    /** One tick of walking: speed times the mob's movement speed, in blocks. */
    public void tick() {
        if (goal == null) return;
        double dx = goal.getX() - mob.getX(), dz = goal.getZ() - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (goal.isRemoved() || dist <= 1.5) { goal = null; return; }
        double step = Math.min(dist - 1.5, speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        mob.move(new Vec3(dx / dist * step, 0.0, dz / dist * step));
    }
}
