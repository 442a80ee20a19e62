// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: the registries of a world, found by their keys.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return m_6632_(key);
    }

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return m_175515_(key);
    }

    @SuppressWarnings("unchecked")
    static RegistryAccess of(List<MappedRegistry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
                return registries.stream().filter(registry -> registry.key().equals(key))
                        .map(registry -> (Registry<E>) registry).findFirst();
            }
        };
    }
}
