// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.nbt;

/** Reads the text CompoundTag.toString() writes: {key:value,...}, [a,b], "text", 1b 2 3L 4.0f 5.0d. */
public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** Throws IllegalArgumentException on text it cannot read. */
    public static CompoundTag parseTag(String text) {
        // Errors come out as IllegalArgumentException here, while the real parseTag throws
        // brigadier's checked CommandSyntaxException.
        TagParser parser = new TagParser(text);
        parser.skipSpace();
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.pos != text.length()) throw parser.error("trailing text");
        return tag;
    }

    private IllegalArgumentException error(String what) { return new IllegalArgumentException(what + " at " + pos + " in: " + text); }

    private void skipSpace() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

    private char peek() { if (pos >= text.length()) throw error("unexpected end"); return text.charAt(pos); }

    private void expect(char c) { skipSpace(); if (peek() != c) throw error("expected '" + c + "'"); pos++; }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (peek() == '}') { pos++; return tag; }
        while (true) {
            skipSpace();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readBare();
            expect(':');
            tag.put(key, readValue());
            skipSpace();
            char c = peek();
            pos++;
            if (c == '}') return tag;
            if (c != ',') throw error("expected ',' or '}'");
        }
    }

    /**
     * Mixed element types are taken here, and there are no [B;...], [I;...] or [L;...] arrays,
     * while the real parser rejects a list whose elements differ in type and does read those
     * arrays.
     */
    private ListTag readList() {
        expect('[');
        ListTag list = new ListTag();
        skipSpace();
        if (peek() == ']') { pos++; return list; }
        while (true) {
            list.add(readValue());
            skipSpace();
            char c = peek();
            pos++;
            if (c == ']') return list;
            if (c != ',') throw error("expected ',' or ']'");
        }
    }

    private Tag readValue() {
        skipSpace();
        char c = peek();
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return new ValueTag(Tag.TAG_STRING, readQuoted());
        String word = readBare();
        if (word.isEmpty()) throw error("expected a value");
        return bareValue(word);
    }

    private static Tag bareValue(String word) {
        if (word.equals("true")) return new ValueTag(Tag.TAG_BYTE, (byte) 1);
        if (word.equals("false")) return new ValueTag(Tag.TAG_BYTE, (byte) 0);
        char last = Character.toLowerCase(word.charAt(word.length() - 1));
        String body = word.substring(0, word.length() - 1);
        try {
            switch (last) {
                case 'b': return new ValueTag(Tag.TAG_BYTE, Byte.parseByte(body));
                case 's': return new ValueTag(Tag.TAG_SHORT, Short.parseShort(body));
                case 'l': return new ValueTag(Tag.TAG_LONG, Long.parseLong(body));
                case 'f': return new ValueTag(Tag.TAG_FLOAT, Float.parseFloat(body));
                case 'd': return new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(body));
                default:
                    if (word.matches("[-+]?\\d+")) return new ValueTag(Tag.TAG_INT, Integer.parseInt(word));
                    // A bare word with an exponent but no dot, as 1e5, becomes a double here,
                    // while the real parser keeps such a word as a string.
                    if (word.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return new ValueTag(Tag.TAG_DOUBLE, Double.parseDouble(word));
            }
        } catch (NumberFormatException ignored) {
            // not a number: a bare string
        }
        return new ValueTag(Tag.TAG_STRING, word);
    }

    private String readBare() {
        int start = pos;
        while (pos < text.length() && isBareChar(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    static boolean isBareChar(char c) { return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '+'; }

    private String readQuoted() {
        char quote = peek();
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = peek();
            pos++;
            if (c == quote) return sb.toString();
            if (c == '\\') { sb.append(peek()); pos++; } else sb.append(c);
        }
    }
}
