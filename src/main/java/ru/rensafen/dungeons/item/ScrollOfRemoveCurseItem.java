package ru.rensafen.dungeons.item;

/**
 * GrandiaScrollItem already applies the "scroll_of_remove_curse" type.
 */
public class ScrollOfRemoveCurseItem extends GrandiaScrollItem {
    public ScrollOfRemoveCurseItem(Properties properties) {
        super("scroll_of_remove_curse", properties);
    }
}
