// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Factory of the damage sources by vanilla message id. */
public class DamageSources {
    private static final DamageType GENERIC = new DamageType("generic"), MAGIC = new DamageType("magic"), IN_FIRE = new DamageType("inFire"),
            STARVE = new DamageType("starve"), PLAYER = new DamageType("player"), MOB = new DamageType("mob"), ARROW = new DamageType("arrow");

    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource magic() { return new DamageSource(MAGIC); }
    public DamageSource inFire() { return new DamageSource(IN_FIRE); }
    public DamageSource starve() { return new DamageSource(STARVE); }
    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER, player); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(MOB, mob); }
    public DamageSource arrow(Entity arrow, Entity shooter) { return new DamageSource(ARROW, arrow, shooter); }
}
