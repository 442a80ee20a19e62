// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: ids to elements, iterable over the elements.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    Set<ResourceLocation> m_6566_();

    boolean m_7804_(ResourceLocation id);

    T m_7745_(ResourceLocation id);

    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    default Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return m_6579_();
    }

    ResourceLocation getKey(T value);
}
