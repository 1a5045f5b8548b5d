// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.sounds;

/** The game's own background music; the stand-in plays none. */
public class MusicManager {
    public void stopPlaying() {
    }
}
