package ru.rensafen.dungeons.item;

/**
 * The upgrade scroll has its own registry id and class, but GrandiaScrollItem already applies the
 * "scroll_of_upgrade" type.
 */
public class ScrollOfUpgradeItem extends GrandiaScrollItem {
    public ScrollOfUpgradeItem(Properties properties) {
        super("scroll_of_upgrade", properties);
    }
}
