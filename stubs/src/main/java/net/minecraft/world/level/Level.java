// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Block states by position (unset = air) and the entities in the level. */
public abstract class Level implements BlockGetter {
    /** What the host does when an entity joins (its event); returning false keeps the entity out. */
    public interface JoinHook {
        boolean onJoin(Entity entity, Level level);
    }
    public static JoinHook joinHook = (entity, level) -> true;
    /** Where a played sound goes; the host sets it. */
    public interface SoundHook {
        void onSound(Level level, Player except, double x, double y, double z, SoundEvent sound, float volume);
    }
    public static SoundHook soundHook = (level, except, x, y, z, sound, volume) -> {};

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    /**
     * Fixed at NORMAL with no setter here; in Minecraft the difficulty comes from the level's data
     * and can change.
     */
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public Difficulty getDifficulty() { return difficulty; }
    /**
     * Fixed at the overworld's range for every level in this stub; in Minecraft it comes from the
     * dimension type, so the Nether, for example, spans 0 to 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    // blocks
    @Override public BlockState getBlockState(BlockPos pos) { BlockState s = blocks.get(pos); return s == null ? Blocks.AIR.defaultBlockState() : s; }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        BlockPos key = pos.immutable();
        if (state.isAir()) return blocks.remove(key) != null;
        return !state.equals(blocks.put(key, state));
    }

    /** Steps along the ray; the first block with collision is hit. */
    public BlockHitResult clip(ClipContext ctx) {
        // Samples points every 0.05 blocks along the ray and tests each point against collision
        // shapes only. The ClipContext block and fluid modes are ignored here, unlike Minecraft,
        // which walks each block the ray crosses and picks shapes by those modes.
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p);
            AABB shape = getBlockState(pos).getCollisionShape(this, pos).bounds();
            if (shape != null && shape.move(pos.getX(), pos.getY(), pos.getZ()).contains(p)) return new BlockHitResult(p, faceFrom(delta), pos, false);
        }
        return BlockHitResult.miss(to, faceFrom(delta), BlockPos.containing(to));
    }

    private static Direction faceFrom(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ay >= ax && ay >= az) return d.y > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return d.x > 0 ? Direction.WEST : Direction.EAST;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    // entities
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity) || !joinHook.onJoin(entity, this)) return false;
        entities.add(entity);
        return true;
    }
    public Iterable<Entity> getAllEntities() { entities.removeIf(Entity::isRemoved); return new ArrayList<>(entities); }
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = getEntitiesOfClass(Entity.class, box, filter);
        out.remove(except);
        return out;
    }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Sounds go to the host, which tells the players in earshot (all but the one excepted). */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { soundHook.onSound(this, except, x, y, z, sound, volume); }
    /**
     * Centres the sound on the block as Minecraft does, but the overload it calls hands only
     * volume to soundHook, so source and pitch are dropped here.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch); }
}
