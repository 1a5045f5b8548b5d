// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * A named key binding. Presses come from the host example: {@link #click(InputConstants.Key, KeyModifier)}
 * queues a click on every mapping bound to that key and modifier, {@link #set} holds it down.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final KeyConflictContext conflictContext;
    private final KeyModifier modifier;
    private final InputConstants.Key key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, KeyConflictContext conflictContext, KeyModifier modifier, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.modifier = modifier;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    /** The bound key as shown to the player, e.g. "U" or "Alt + 1". */
    public Component getTranslatedKeyMessage() {
        int v = key.getValue();
        String name;
        if (key.getType() == InputConstants.Type.MOUSE) {
            name = "Button " + (v + 1);
        } else if ((v >= '0' && v <= '9') || (v >= 'A' && v <= 'Z')) {
            name = String.valueOf((char) v);
        } else {
            name = "Key " + v;
        }
        return Component.literal(modifier == KeyModifier.ALT ? "Alt + " + name : name);
    }

    /** True once per queued click. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Whether a key event (GLFW key code) is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    /** Host example: one press of a key with a modifier held (NONE for a plain press). */
    public static void click(InputConstants.Key key, KeyModifier modifier) {
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key) && mapping.modifier == modifier) {
                mapping.clickCount++;
            }
        }
    }

    public static void click(InputConstants.Key key) {
        click(key, KeyModifier.NONE);
    }

    /** Host example: holds a key down or lets it go. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (mapping.key.equals(key)) {
                mapping.down = down;
            }
        }
    }

    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
