// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The server's level: tick() advances game time and ticks the entities. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server) { this(server, 0L); }
    public ServerLevel(MinecraftServer server, long seed) { super(false); this.server = server; this.seed = seed; }

    public MinecraftServer getServer() { return server; }
    public long getSeed() { return seed; }
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { spawnPos = pos.immutable(); }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    /** Particles are not shown in the stand-in; returns how many would be sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    public void tick() {
        gameTime++;
        for (Entity e : getAllEntities()) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }
}
