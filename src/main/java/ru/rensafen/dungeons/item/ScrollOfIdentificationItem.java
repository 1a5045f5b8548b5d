package ru.rensafen.dungeons.item;

/**
 * GrandiaScrollItem already applies the "scroll_of_identification" type.
 */
public class ScrollOfIdentificationItem extends GrandiaScrollItem {
    public ScrollOfIdentificationItem(Properties properties) {
        super("scroll_of_identification", properties);
    }
}
