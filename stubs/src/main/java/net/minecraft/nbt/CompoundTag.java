// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Entries keep insertion order here, while the real CompoundTag keeps them in a hash map, so
     * key order in getAllKeys and in the text can differ.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putInt(String key, int value) { tags.put(key, new ValueTag(TAG_INT, value)); }
    public void putLong(String key, long value) { tags.put(key, new ValueTag(TAG_LONG, value)); }
    public void putFloat(String key, float value) { tags.put(key, new ValueTag(TAG_FLOAT, value)); }
    public void putDouble(String key, double value) { tags.put(key, new ValueTag(TAG_DOUBLE, value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putString(String key, String value) { tags.put(key, new ValueTag(TAG_STRING, value)); }

    public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? 0 : t.getId(); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && tags.get(key) instanceof ValueTag v && v.isNumeric();
    }

    private Number number(String key) { return tags.get(key) instanceof ValueTag v && v.isNumeric() ? v.number() : 0; }

    /**
     * A float or double value is cut toward zero here, so -1.5 gives -1, while the real float and
     * double tags floor it and give -2.
     */
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag v && v.id == TAG_STRING ? (String) v.value : "";
    }

    /** The stored compound (live), or a new empty one that is not stored. */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The stored list if its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public void remove(String key) { tags.remove(key); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public String getAsString() { return toString(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> { if (sb.length() > 1) sb.append(','); sb.append(key(k)).append(':').append(v); });
        return sb.append('}').toString();
    }

    private static String key(String k) {
        boolean bare = !k.isEmpty();
        for (int i = 0; i < k.length(); i++) bare &= TagParser.isBareChar(k.charAt(i));
        return bare ? k : new ValueTag(TAG_STRING, k).toString();
    }
}
