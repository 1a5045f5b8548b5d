// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.level.storage;

/** A path inside the world's folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
