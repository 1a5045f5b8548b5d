// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.nbt;

import java.util.Objects;

/** Number, boolean (as byte) and string values. */
final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) { this.id = id; this.value = value; }

    boolean isNumeric() { return value instanceof Number; }
    Number number() { return (Number) value; }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return String.valueOf(value); }

    @Override public boolean equals(Object o) { return o instanceof ValueTag t && t.id == id && Objects.equals(t.value, value); }
    @Override public int hashCode() { return Objects.hash(id, value); }

    @Override public String toString() {
        return switch (id) {
            // Text is always put in double quotes here, while the real StringTag switches to
            // single quotes when the first quote character inside the text is a double quote.
            case TAG_STRING -> '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
