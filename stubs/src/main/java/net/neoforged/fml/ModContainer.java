// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.fml;

/** The loaded mod as the host hands it to the mod constructor; creating one marks the id loaded in ModList. */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
        ModList.get().add(modId);
    }

    public String getModId() {
        return modId;
    }
}
