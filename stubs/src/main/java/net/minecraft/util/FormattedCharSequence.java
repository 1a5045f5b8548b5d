// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.util;

/** One line of laid-out text; here it simply carries its plain string. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) {
        String t = text == null ? "" : text;
        return () -> t;
    }
}
