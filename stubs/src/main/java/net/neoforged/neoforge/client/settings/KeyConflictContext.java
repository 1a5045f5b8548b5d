// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.neoforged.neoforge.client.settings;

/** Where a key binding is active. */
public enum KeyConflictContext {
    UNIVERSAL,
    IN_GAME
}
