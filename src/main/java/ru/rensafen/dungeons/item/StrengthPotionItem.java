package ru.rensafen.dungeons.item;

/**
 * The "strength_potion" id is an alias of the potion of strength. GrandiaPotionItem drinks it
 * through drinkStrengthPotion and throws it like any other potion.
 */
public class StrengthPotionItem extends GrandiaPotionItem {
    public StrengthPotionItem(Properties properties) {
        super("strength_potion", properties);
    }
}
