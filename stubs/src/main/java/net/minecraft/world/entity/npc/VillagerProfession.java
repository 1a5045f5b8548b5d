// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.entity.npc;

/**
 * Name only; the game's record also carries job-site, item and sound fields.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession ARMORER = new VillagerProfession("armorer");
    public static final VillagerProfession CLERIC = new VillagerProfession("cleric");
    public static final VillagerProfession FLETCHER = new VillagerProfession("fletcher");
    public static final VillagerProfession LEATHERWORKER = new VillagerProfession("leatherworker");
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian");
    public static final VillagerProfession WEAPONSMITH = new VillagerProfession("weaponsmith");

    @Override public String toString() { return name; }
}
