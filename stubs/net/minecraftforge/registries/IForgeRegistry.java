// Stand-in for Forge 47's net.minecraftforge.registries.IForgeRegistry: Forge's view of a registry.
package net.minecraftforge.registries;

import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> {
    ITagManager<V> tags();
}
