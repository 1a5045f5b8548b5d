// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain registry: ids to values in registration order, and values back to ids. */
public class Registry<T> implements Iterable<T> {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> tags = new HashMap<>();

    /** defaultId: the id a defaulted registry answers for unknown values/ids (null for none). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
        synchronized (ALL) {
            ALL.put(key.location(), this);
        }
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byName(ResourceLocation registryName) {
        synchronized (ALL) {
            return (Registry<T>) ALL.get(registryName);
        }
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Entries are accepted at any time, whereas the game freezes its registries after loading and
     * then rejects new ones.
     */
    private synchronized void add(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value already registered as " + byValue.get(value) + " in registry " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    /** The id of a value, or null when it is not registered (no default applied). */
    synchronized ResourceLocation idOf(T value) {
        return byValue.get(value);
    }

    public synchronized T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public synchronized ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public synchronized Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public synchronized Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byId.values()).iterator();
    }

    synchronized boolean tagContains(TagKey<T> tag, T value) {
        ResourceLocation id = byValue.get(value);
        return id != null && tagMembers(tag.location(), new HashSet<>()).contains(id);
    }

    /** Reads data/<ns>/tags/<registry path>/<path>.json from the classpath once; "#ns:tag" entries nest. */
    private Set<ResourceLocation> tagMembers(ResourceLocation tagId, Set<ResourceLocation> visiting) {
        // Tags are read from the classpath on first query and cached for the registry's life; the
        // game loads them from data packs on each reload.
        Set<ResourceLocation> cached = tags.get(tagId);
        if (cached != null) return cached;
        Set<ResourceLocation> members = new HashSet<>();
        if (!visiting.add(tagId)) return members;
        String path = "data/" + tagId.getNamespace() + "/tags/" + key.location().getPath() + "/" + tagId.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Registry.class.getClassLoader();
        // Only the first file found at this path is read, whereas the game merges one tag's files
        // from every data pack unless one sets replace.
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("values")) {
                        for (JsonElement entry : json.getAsJsonArray("values")) {
                            // An object entry is taken by its id alone, so its required flag is
                            // ignored.
                            String name = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                            if (name.startsWith("#")) {
                                members.addAll(tagMembers(ResourceLocation.parse(name.substring(1)), visiting));
                            } else {
                                members.add(ResourceLocation.parse(name));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad tag file " + path + ": " + e.getMessage(), e);
        }
        tags.put(tagId, members);
        return members;
    }
}
