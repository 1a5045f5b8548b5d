// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Client-side translation: the language's text for a key, formatted with the arguments. */
public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    public static boolean exists(String key) {
        return !Language.getInstance().getOrDefault(key).equals(key);
    }
}
