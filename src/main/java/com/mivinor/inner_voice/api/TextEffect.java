/*
 * Enumerates the two text effect kinds a caller can select.
 */
package com.mivinor.inner_voice.api;

public enum TextEffect {
    TYPEWRITER,
    VERTICAL_SHAKE
}
