/*
 * Lists the class skills, five per class in declaration order, each with a lowercase string id,
 * its owning class and a maximum level of 15. Lookup goes through the id strings: IDS for
 * membership checks, byId for parsing. Upgrade cost depends only on the current level, while tier
 * depends on the skill's position among its class's skills, so reordering constants changes tiers.
 */
package ru.rensafen.dungeons.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public enum GrandiaSkill {
    WARRIOR_STRENGTH("warrior_strength", GrandiaClass.WARRIOR, 15),
    WARRIOR_DEFENSE("warrior_defense", GrandiaClass.WARRIOR, 15),
    WARRIOR_BLOCK("warrior_block", GrandiaClass.WARRIOR, 15),
    WARRIOR_MELEE_DAMAGE("warrior_melee_damage", GrandiaClass.WARRIOR, 15),
    WARRIOR_VITALITY("warrior_vitality", GrandiaClass.WARRIOR, 15),
    MAGE_MAGIC_DAMAGE("mage_magic_damage", GrandiaClass.MAGE, 15),
    MAGE_MAGIC_DEFENSE("mage_magic_defense", GrandiaClass.MAGE, 15),
    MAGE_MAGIC_COOLDOWN("mage_magic_cooldown", GrandiaClass.MAGE, 15),
    MAGE_STAFF_SPELLS("mage_staff_spells", GrandiaClass.MAGE, 15),
    MAGE_MANA("mage_mana", GrandiaClass.MAGE, 15),
    ASSASSIN_CRIT_CHANCE("assassin_crit_chance", GrandiaClass.ASSASSIN, 15),
    ASSASSIN_ACCURACY("assassin_accuracy", GrandiaClass.ASSASSIN, 15),
    ASSASSIN_EVASION("assassin_evasion", GrandiaClass.ASSASSIN, 15),
    ASSASSIN_ATTACK_SPEED("assassin_attack_speed", GrandiaClass.ASSASSIN, 15),
    ASSASSIN_WEAK_BONUS("assassin_weak_bonus", GrandiaClass.ASSASSIN, 15),
    PALADIN_DEFENSE("paladin_defense", GrandiaClass.PALADIN, 15),
    PALADIN_MAGIC_DEFENSE("paladin_magic_defense", GrandiaClass.PALADIN, 15),
    PALADIN_SHIELD("paladin_shield", GrandiaClass.PALADIN, 15),
    PALADIN_HP_REGEN("paladin_hp_regen", GrandiaClass.PALADIN, 15),
    PALADIN_HOLY_DAMAGE("paladin_holy_damage", GrandiaClass.PALADIN, 15),
    NECROMANCER_MAGIC_DAMAGE("necromancer_magic_damage", GrandiaClass.NECROMANCER, 15),
    NECROMANCER_VAMPIRISM("necromancer_vampirism", GrandiaClass.NECROMANCER, 15),
    NECROMANCER_SUMMON_UNDEAD("necromancer_summon_undead", GrandiaClass.NECROMANCER, 15),
    NECROMANCER_MINION_POWER("necromancer_minion_power", GrandiaClass.NECROMANCER, 15),
    NECROMANCER_CURSES("necromancer_curses", GrandiaClass.NECROMANCER, 15),
    HUNTER_ACCURACY("hunter_accuracy", GrandiaClass.HUNTER, 15),
    HUNTER_RANGED_DAMAGE("hunter_ranged_damage", GrandiaClass.HUNTER, 15),
    HUNTER_ATTACK_SPEED("hunter_attack_speed", GrandiaClass.HUNTER, 15),
    HUNTER_CRIT_CHANCE("hunter_crit_chance", GrandiaClass.HUNTER, 15),
    HUNTER_TRAPS("hunter_traps", GrandiaClass.HUNTER, 15),
    SUMMONER_SUMMON_COUNT("summoner_summon_count", GrandiaClass.SUMMONER, 15),
    SUMMONER_SUMMON_POWER("summoner_summon_power", GrandiaClass.SUMMONER, 15),
    SUMMONER_SUMMON_DEFENSE("summoner_summon_defense", GrandiaClass.SUMMONER, 15),
    SUMMONER_SUMMON_DURATION("summoner_summon_duration", GrandiaClass.SUMMONER, 15),
    SUMMONER_MINION_BUFFS("summoner_minion_buffs", GrandiaClass.SUMMONER, 15);

    /**
     * Built from values() when the enum initialises; the set cannot be modified.
     */
    public static final Set<String> IDS = Arrays.stream(values()).map(GrandiaSkill::id).collect(Collectors.toUnmodifiableSet());

    private final String id;
    private final GrandiaClass grandiaClass;
    private final int maxLevel;

    GrandiaSkill(String id, GrandiaClass grandiaClass, int maxLevel) {
        this.id = id;
        this.grandiaClass = grandiaClass;
        this.maxLevel = maxLevel;
    }

    public String id() {
        return id;
    }

    public GrandiaClass grandiaClass() {
        return grandiaClass;
    }

    public int maxLevel() {
        return maxLevel;
    }

    /**
     * Cost equals the current level with a floor of 1: levels 0 and 1 cost 1, level 7 costs 7.
     * maxLevel is not checked here.
     */
    public int upgradeCost(int currentLevel) {
        return Math.max(1, currentLevel);
    }

    public int tier() {
        // Indexes 0 and 1 give tier 1, index 2 tier 2, index 3 tier 3 and later ones tier 4.
        // Example: WARRIOR_MELEE_DAMAGE is the fourth warrior skill, index 3, so tier 3; the fifth
        // skill of each class is tier 4.
        int index = forClass(grandiaClass).indexOf(this);
        if (index <= 1) return 1;
        if (index == 2) return 2;
        if (index == 3) return 3;
        return 4;
    }

    public static List<GrandiaSkill> forClass(GrandiaClass grandiaClass) {
        // Returns a new list in declaration order on each call, which tier relies on.
        return Arrays.stream(values()).filter(skill -> skill.grandiaClass == grandiaClass).toList();
    }

    public static GrandiaSkill byId(String id) {
        // Matching ignores case and surrounding spaces, so " Mage_Mana " gives MAGE_MANA; a null
        // id fails here with NullPointerException.
        String normalized = id.toLowerCase(Locale.ROOT).trim();
        for (GrandiaSkill skill : values()) {
            if (skill.id.equals(normalized)) {
                return skill;
            }
        }
        // The message carries the input as given, not the normalized form.
        throw new IllegalArgumentException("Unknown skill: " + id);
    }
}
