/*
 * Defines the mod's key bindings as shared constants grouped under one controls category. Skills
 * open on U, the full map on M, the artifact on B, and six bag keys sit on Alt plus 1 to 6. They
 * are registered by GrandiaClientModEvents and read by screens such as the full map.
 */
package ru.rensafen.dungeons.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.lwjgl.glfw.GLFW;

public final class GrandiaKeyMappings {
    public static final String CATEGORY = "key.categories.grandia_dungeons";
    public static final KeyMapping OPEN_SKILLS = new KeyMapping(
        "key.grandia_dungeons.open_skills",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_U,
        CATEGORY
    );
    public static final KeyMapping OPEN_FULL_MAP = new KeyMapping(
        "key.grandia_dungeons.open_full_map",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_M,
        CATEGORY
    );
    public static final KeyMapping ACTIVATE_ARTIFACT = new KeyMapping(
        "key.grandia_dungeons.activate_artifact",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_B,
        CATEGORY
    );
    /**
     * Array slot 0 holds bag 1, so OPEN_BAGS[i] opens bag i + 1.
     */
    public static final KeyMapping[] OPEN_BAGS = {
        bagKey(1, GLFW.GLFW_KEY_1),
        bagKey(2, GLFW.GLFW_KEY_2),
        bagKey(3, GLFW.GLFW_KEY_3),
        bagKey(4, GLFW.GLFW_KEY_4),
        bagKey(5, GLFW.GLFW_KEY_5),
        bagKey(6, GLFW.GLFW_KEY_6)
    };

    private GrandiaKeyMappings() {
    }

    /**
     * Bag keys need Alt held and are active only in game, so they are distinct from the plain
     * digit hotbar keys.
     */
    private static KeyMapping bagKey(int index, int key) {
        return new KeyMapping(
            "key.grandia_dungeons.open_bag_" + index,
            KeyConflictContext.IN_GAME,
            KeyModifier.ALT,
            InputConstants.Type.KEYSYM,
            key,
            CATEGORY
        );
    }
}
