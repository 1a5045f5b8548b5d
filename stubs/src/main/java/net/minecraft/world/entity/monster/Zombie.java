// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.ATTACK_DAMAGE, 3.0);
        defineAttribute(Attributes.ARMOR, 2.0);
        defineAttribute(Attributes.FOLLOW_RANGE, 35.0);
    }
}
