// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Position, rotation, motion, tags, persistent data and name of a thing in a level. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    /**
     * Entities begin with onGround true here, while the game's begin false until a move lands
     * them.
     */
    private boolean customNameVisible, invulnerable, onGround = true, shiftKeyDown;
    private int remainingFireTicks, ticksFrozen;
    public float fallDistance;
    /** Set when motion was given from outside; horizontalCollision when the last move ran into a wall. */
    public boolean hasImpulse, horizontalCollision;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }

    // position and motion
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); this.xRot = xRot; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); resetFallDistance(); }
    public float getYRot() { return yRot; }
    public void setYRot(float v) { yRot = v; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }

    /** Moves by delta axis by axis; a point entering a block's collision box stops that axis (landing on top sets onGround). */
    public void move(Vec3 delta) {
        // Tests single points against block collision boxes and never adds fall distance; the game
        // sweeps the whole bounding box and builds fallDistance while falling.
        horizontalCollision = false;
        if (!blocked(x + delta.x, y, z)) x += delta.x; else horizontalCollision = true;
        if (!blocked(x, y, z + delta.z)) z += delta.z; else horizontalCollision = true;
        if (!blocked(x, y + delta.y, z)) { y += delta.y; onGround = false; }
        else if (delta.y < 0) {
            BlockPos below = BlockPos.containing(x, y + delta.y, z);
            y = below.getY() + level.getBlockState(below).getCollisionShape(level, below).bounds().maxY;
            onGround = true;
        }
    }

    private boolean blocked(double px, double py, double pz) {
        BlockPos pos = BlockPos.containing(px, py, pz);
        AABB shape = level.getBlockState(pos).getCollisionShape(level, pos).bounds();
        return shape != null && shape.move(pos.getX(), pos.getY(), pos.getZ()).contains(px, py, pz);
    }
    public void setOnGround(boolean v) { onGround = v; }
    public void resetFallDistance() { fallDistance = 0; }

    // size and looking
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() { double w = getBbWidth() / 2.0; return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getBbHeight() * 0.85F, z); }
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(-yRot) - Math.PI, pitch = Math.toRadians(-xRot);
        double cp = -Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, Math.sin(pitch), Math.cos(yaw) * cp);
    }
    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // life
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }
    public boolean hurt(DamageSource source, float amount) { return false; }
    /**
     * One factory is shared by every entity here; the game takes damage sources from the entity's
     * level.
     */
    public DamageSources damageSources() { return DAMAGE_SOURCES; }
    private BlockPos lastStepPos;

    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        // stepOn runs from tick once per new cell here; the game calls it from move on each
        // grounded movement.
        checkStepOn();
    }

    /** Once the entity stands in a new cell: the block it stands on (a non-air block in the feet cell, such as a plate, or else the one below) is stepped on. */
    protected void checkStepOn() {
        BlockPos feet = blockPosition();
        if (!onGround || isRemoved() || feet.equals(lastStepPos)) return;
        lastStepPos = feet;
        BlockPos on = level.getBlockState(feet).isAir() ? feet.below() : feet;
        BlockState state = level.getBlockState(on);
        state.getBlock().stepOn(level, on, state, this);
    }

    // tags and data
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // names
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }

    // flags
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    /**
     * Always false here, while the game reads a synced invisible flag.
     */
    public boolean isInvisible() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    /**
     * Follows the shift key here; the game checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSpectator() { return false; }

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
