/*
 * Lists the subclasses, two per class plus NONE, which has no class. byId parses an id after
 * normalizing case and spaces and mapping alternate names onto current ids, while forClass and
 * isFor filter by owning class.
 */
package ru.rensafen.dungeons.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public enum GrandiaSubclass {
    /**
     * NONE has a null class, so isFor(null) is true for it and forClass(null) returns only NONE.
     */
    NONE("none", null),

    BERSERKER("berserker", GrandiaClass.WARRIOR),
    GUARDIAN("guardian", GrandiaClass.WARRIOR),

    SNIPER("sniper", GrandiaClass.HUNTER),
    WARDEN("warden", GrandiaClass.HUNTER),

    SHADOW_ASSASSIN("shadow_assassin", GrandiaClass.ASSASSIN),
    FREERUNNER("freerunner", GrandiaClass.ASSASSIN),

    BATTLEMAGE("battlemage", GrandiaClass.MAGE),
    WARLOCK("warlock", GrandiaClass.MAGE),

    TEMPLAR("templar", GrandiaClass.PALADIN),
    CRUSADER("crusader", GrandiaClass.PALADIN),

    BONE_LORD("bone_lord", GrandiaClass.NECROMANCER),
    SOUL_REAPER("soul_reaper", GrandiaClass.NECROMANCER),

    BEASTMASTER("beastmaster", GrandiaClass.SUMMONER),
    SWARM_CALLER("swarm_caller", GrandiaClass.SUMMONER);

    public static final Set<String> IDS = Arrays.stream(values()).map(GrandiaSubclass::id).collect(Collectors.toUnmodifiableSet());

    private final String id;
    private final GrandiaClass grandiaClass;

    GrandiaSubclass(String id, GrandiaClass grandiaClass) {
        this.id = id;
        this.grandiaClass = grandiaClass;
    }

    public String id() {
        return id;
    }

    public GrandiaClass grandiaClass() {
        return grandiaClass;
    }

    public boolean isFor(GrandiaClass playerClass) {
        return grandiaClass == playerClass;
    }

    public static List<GrandiaSubclass> forClass(GrandiaClass grandiaClass) {
        return Arrays.stream(values()).filter(subclass -> subclass.grandiaClass == grandiaClass).toList();
    }

    public static GrandiaSubclass byId(String id) {
        // A null id becomes an empty string, which matches no id and ends in the exception below.
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT).trim();
        // Aliases are matched after normalization, so "Lich" maps to soul_reaper and returns
        // SOUL_REAPER.
        normalized = switch (normalized) {
            case "gladiator" -> "guardian";
            case "shadowblade" -> "shadow_assassin";
            case "lich" -> "soul_reaper";
            case "bonecaller" -> "bone_lord";
            case "ritualist" -> "swarm_caller";
            default -> normalized;
        };
        for (GrandiaSubclass subclass : values()) {
            if (subclass.id.equals(normalized)) {
                return subclass;
            }
        }
        throw new IllegalArgumentException("Unknown subclass: " + id);
    }
}
