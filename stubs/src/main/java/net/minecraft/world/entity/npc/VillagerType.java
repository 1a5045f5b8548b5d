// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    public static final VillagerType PLAINS = new VillagerType("plains");

    private final String name;

    private VillagerType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
