package com.mivinor.inner_voice.api;

/** A sound about to play: its {@code namespace:path} id and its sound source category name. */
public record SoundContext(String soundId, String category) {
}
