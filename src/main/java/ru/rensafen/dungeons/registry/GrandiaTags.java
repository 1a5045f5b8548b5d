/*
 * Builds item tag keys under the grandia_dungeons namespace for rings, artifacts, ankhs, summoner
 * unlock items and a set of weapon classes grouped under an epicfight/ path prefix. The keys carry
 * no items themselves; membership comes from data-pack tag files whose paths match, and item(path)
 * is the one place the namespace is applied.
 */
package ru.rensafen.dungeons.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class GrandiaTags {
    public static final TagKey<Item> RINGS = item("rings");
    public static final TagKey<Item> ARTIFACTS = item("artifacts");
    public static final TagKey<Item> ANKHS = item("ankhs");
    public static final TagKey<Item> SUMMONER_UNLOCK_ITEMS = item("summoner_unlock_items");
    /**
     * A slash in the path puts the tag file in a subfolder, e.g.
     * data/grandia_dungeons/tags/item/epicfight/daggers.json.
     */
    public static final TagKey<Item> EPICFIGHT_DAGGERS = item("epicfight/daggers");
    public static final TagKey<Item> EPICFIGHT_KATANAS = item("epicfight/katanas");
    public static final TagKey<Item> EPICFIGHT_STAFFS = item("epicfight/staffs");
    public static final TagKey<Item> EPICFIGHT_SPEARS = item("epicfight/spears");
    public static final TagKey<Item> EPICFIGHT_AXES = item("epicfight/axes");
    public static final TagKey<Item> EPICFIGHT_HAMMERS = item("epicfight/hammers");
    public static final TagKey<Item> EPICFIGHT_GREATSWORDS = item("epicfight/greatswords");
    public static final TagKey<Item> EPICFIGHT_SWORDS = item("epicfight/swords");
    public static final TagKey<Item> EPICFIGHT_SCYTHES = item("epicfight/scythes");
    public static final TagKey<Item> EPICFIGHT_BOWS = item("epicfight/bows");
    public static final TagKey<Item> EPICFIGHT_CROSSBOWS = item("epicfight/crossbows");
    public static final TagKey<Item> EPICFIGHT_SHIELDS = item("epicfight/shields");

    private GrandiaTags() {
    }

    /**
     * Creating a key registers and checks nothing, so a tag with no matching file simply contains
     * no items.
     */
    private static TagKey<Item> item(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("grandia_dungeons", path));
    }
}
