// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** A sound to be played: which one, and on which channel. */
public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    static Random createUnseededRandom() {
        return new Random();
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
