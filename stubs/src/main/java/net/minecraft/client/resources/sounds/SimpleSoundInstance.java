// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;

    /**
     * Keeps only the id, source, volume, pitch and looping flag; the game's class also keeps
     * delay, attenuation, position and the relative flag.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, Random random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return location + " (" + source + ", volume " + volume + (looping ? ", looping" : "") + ")";
    }
}
