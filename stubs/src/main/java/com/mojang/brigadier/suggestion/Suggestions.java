// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word that starts at {@code start} of the input. */
public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public int getStart() { return start; }
    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
}
