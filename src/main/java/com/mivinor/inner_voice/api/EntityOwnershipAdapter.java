package com.mivinor.inner_voice.api;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

/** Outcome-only third-party adapter; it receives no NBT. */
public interface EntityOwnershipAdapter {
    String id();

    default int priority() {
        return 0;
    }

    /**
     * Empty means no opinion and defers to the next adapter. A present value, including false, is
     * final for EntityOwnershipMatcher.isOwned.
     */
    Optional<Boolean> isOwned(Entity entity);
}
