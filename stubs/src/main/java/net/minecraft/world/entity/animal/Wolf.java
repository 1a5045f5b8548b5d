// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Wolf extends Mob implements OwnableEntity {
    private UUID ownerUUID;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 8.0);
        defineAttribute(Attributes.ATTACK_DAMAGE, 4.0);
        setHealth(getMaxHealth());
    }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID owner) { ownerUUID = owner; }
}
