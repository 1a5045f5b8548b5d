// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.util;

import java.util.Random;

/** Random numbers for entities and levels. */
public interface RandomSource {
    int nextInt(int bound);
    float nextFloat();
    long nextLong();

    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public long nextLong() { return random.nextLong(); }
        };
    }
}
