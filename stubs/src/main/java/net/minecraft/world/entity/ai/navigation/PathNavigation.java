// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** No path finding here: remembers the goal only. */
public class PathNavigation {
    private final Mob mob;
    private Entity goal;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(Entity target, double speed) { goal = target; return target != null; }
    public void stop() { goal = null; }
}
