// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.SimplePreparableReloadListener: prepares data, then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public void reload(ResourceManager resourceManager) {
        // Both steps run synchronously here; Minecraft prepares asynchronously.
        apply(prepare(resourceManager, ProfilerFiller.EMPTY), resourceManager, ProfilerFiller.EMPTY);
    }

    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);
}
