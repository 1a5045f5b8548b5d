package ru.rensafen.dungeons.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The seven playable classes. The declaration order is the ordinal that the selection screen's
 * card index, the unlock mask bit and SelectClassPayload's index use, so reordering constants
 * changes saved masks and packets.
 */
public enum GrandiaClass {
    WARRIOR,
    MAGE,
    ASSASSIN,
    PALADIN,
    NECROMANCER,
    HUNTER,
    SUMMONER;

    /**
     * All class ids in declaration order, as listed in command suggestions and errors.
     */
    public static final List<String> IDS = Arrays.stream(values()).map(GrandiaClass::id).toList();

    private final String id = name().toLowerCase(Locale.ROOT);

    /**
     * The lower-case name, used in saved data and translation keys ("class.grandia_dungeons.<id>").
     */
    public String id() {
        return id;
    }

    public static GrandiaClass byId(String id) {
        // Null becomes an empty string, which matches no id, so it ends in IllegalArgumentException.
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT).trim();
        for (GrandiaClass grandiaClass : values()) {
            if (grandiaClass.id.equals(normalized)) {
                return grandiaClass;
            }
        }
        throw new IllegalArgumentException("Unknown class: " + id);
    }
}
