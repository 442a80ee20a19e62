package com.mivinor.inner_voice.api;

/** How matched music treats other music that plays at the same time. */
public enum MusicConflictMode {
    REPLACE,
    DUCK,
    EXCLUSIVE,
    COEXIST
}
