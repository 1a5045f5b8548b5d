// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory and size. The vanilla types the mod names register under their vanilla ids; the player's type builds nothing. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = register("item", (t, l) -> new ItemEntity(t, l), 0.25F, 0.25F);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F);
    /**
     * Built as a plain Zombie, whereas the game builds its own Husk class, a subclass of Zombie.
     */
    public static final EntityType<Zombie> HUSK = register("husk", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F);
    /**
     * This type and those below it are built as plain Monster instances instead of their own game
     * classes. So here slimes and magma cubes count as Monster, which they do not in the game,
     * where Slime extends Mob directly.
     */
    public static final EntityType<Monster> STRAY = register("stray", Monster::new, 0.6F, 1.99F);
    public static final EntityType<Monster> WITHER_SKELETON = register("wither_skeleton", Monster::new, 0.7F, 2.4F);
    public static final EntityType<Monster> BLAZE = register("blaze", Monster::new, 0.6F, 1.8F);
    public static final EntityType<Monster> ENDERMAN = register("enderman", Monster::new, 0.6F, 2.9F);
    public static final EntityType<Monster> PIGLIN_BRUTE = register("piglin_brute", Monster::new, 0.6F, 1.95F);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new, 1.4F, 0.9F);
    public static final EntityType<Monster> CAVE_SPIDER = register("cave_spider", Monster::new, 0.7F, 0.5F);
    public static final EntityType<Monster> SLIME = register("slime", Monster::new, 0.52F, 0.52F);
    public static final EntityType<Monster> MAGMA_CUBE = register("magma_cube", Monster::new, 0.52F, 0.52F);
    /** Named by id only (a summon fallback). */
    public static final EntityType<Monster> VEX = register("vex", Monster::new, 0.4F, 0.8F);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width, height;

    public EntityType(EntityFactory<T> factory, float width, float height) { this.factory = factory; this.width = width; this.height = height; }

    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), new EntityType<>(factory, width, height));
    }

    /** A new entity of this type in the level (not yet added to it); null when the type cannot be built this way. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered" : id.toString();
    }
}
