package ru.rensafen.dungeons.item;

/**
 * GrandiaRuneItem already applies the "rune_of_identification" type.
 */
public class RuneOfIdentificationItem extends GrandiaRuneItem {
    public RuneOfIdentificationItem(Properties properties) {
        super("rune_of_identification", properties);
    }
}
