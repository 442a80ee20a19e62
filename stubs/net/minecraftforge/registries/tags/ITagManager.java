// Stand-in for Forge 47's net.minecraftforge.registries.tags.ITagManager: the tags bound in a registry.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    Stream<TagKey<V>> getTagNames();
}
