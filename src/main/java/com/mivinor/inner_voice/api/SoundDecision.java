/*
 * What to do with another sound, pass, keep, duck or stop, and the gain to apply; gain is clamped
 * to 0 to 1, so duck(1.5f) gives 1.0.
 */
package com.mivinor.inner_voice.api;

public record SoundDecision(Action action, float gain) {
    public static final SoundDecision PASS = new SoundDecision(Action.PASS, 1.0f);
    public static final SoundDecision KEEP = new SoundDecision(Action.KEEP, 1.0f);
    public static final SoundDecision STOP = new SoundDecision(Action.STOP, 0.0f);

    public SoundDecision {
        action = action == null ? Action.PASS : action;
        gain = Math.max(0.0f, Math.min(1.0f, gain));
    }

    public static SoundDecision duck(float gain) { return new SoundDecision(Action.DUCK, gain); }

    public enum Action { PASS, KEEP, DUCK, STOP }
}
