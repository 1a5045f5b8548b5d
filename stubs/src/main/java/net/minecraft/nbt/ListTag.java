// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    /**
     * Any tag is accepted here, while the real ListTag throws UnsupportedOperationException when
     * the new element's type differs from the type of the elements already in the list.
     */
    public boolean add(Tag tag) { return list.add(tag); }
    public Tag get(int index) { return list.get(index); }
    public int size() { return list.size(); }
    public boolean isEmpty() { return list.isEmpty(); }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public byte getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.list.add(t.copy());
        return c;
    }

    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return o == this || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString(); }
}
