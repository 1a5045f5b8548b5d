// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Plays nothing aloud: it keeps the list of sounds playing until they are stopped. Each play is
 * first posted as a PlaySoundEvent on the game bus (when the host example gave one), which may
 * replace or drop the sound.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        var bus = Minecraft.getInstance().eventBus;
        if (bus != null) {
            sound = bus.post(new PlaySoundEvent(sound)).getSound();
        }
        if (sound != null) {
            playing.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Stops the sounds with this id (any id when null) on this source (any source when null). */
    public void stop(ResourceLocation id, SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** The sounds playing now, for the host example. */
    public List<SoundInstance> playing() {
        return new ArrayList<>(playing);
    }
}
