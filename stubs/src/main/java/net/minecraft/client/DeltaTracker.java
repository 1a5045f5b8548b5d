// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client;

/** Frame timing handed to GUI layers; the stand-in has no partial ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
