// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry: an insertion-ordered registry with tag bindings.
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, Set<T>> tags = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Writes at any time and stores a null id or value as given, while Minecraft's MappedRegistry
     * refuses writes once the registry is frozen and rejects null keys and values.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Replaces every tag binding, as a data pack reload does. */
    public void bindTags(Map<TagKey<T>, ? extends Collection<T>> bindings) {
        Map<TagKey<T>, Set<T>> copy = new LinkedHashMap<>();
        bindings.forEach((tag, values) -> copy.put(tag, Set.copyOf(values)));
        tags = copy;
    }

    public boolean isIn(T value, TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public Stream<TagKey<T>> tagNames() {
        return tags.keySet().stream();
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Set.copyOf(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        return byId.entrySet().stream()
                .map(entry -> Map.entry(ResourceKey.m_135785_(key, entry.getKey()), entry.getValue()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byId.values()).iterator();
    }
}
