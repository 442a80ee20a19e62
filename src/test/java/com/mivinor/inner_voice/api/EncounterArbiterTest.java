/*
 * Drives one EncounterArbiter through an encounter with fixed timestamps: a candidate waits out
 * the acquire delay, becomes active, keeps that through a rival and an absence, and is dropped
 * after the loss grace.
 */
package com.mivinor.inner_voice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class EncounterArbiterTest {
    @Test
    void acquiresAfterTheDelayAndLetsGoAfterTheGrace() {
        EncounterTiming timing = new EncounterTiming(500, 1000, 0, 0);
        Optional<EncounterArbiter.Candidate> wither = Optional.of(new EncounterArbiter.Candidate("wither", 1, 1.0, timing));
        Optional<EncounterArbiter.Candidate> dragon = Optional.of(new EncounterArbiter.Candidate("dragon", 1, 1.0, timing));
        EncounterArbiter arbiter = new EncounterArbiter();

        assertEquals(new EncounterArbiter.Result(EncounterArbiter.State.PENDING, "", "wither", false), arbiter.update(wither, 0));
        assertEquals(new EncounterArbiter.Result(EncounterArbiter.State.ACTIVE, "wither", "", true), arbiter.update(wither, 500));
        assertEquals(EncounterArbiter.State.ACTIVE, arbiter.update(wither, 900).state());
        // A rival does not take over an active encounter during grace; it only shows as pending.
        assertEquals(new EncounterArbiter.Result(EncounterArbiter.State.GRACE, "wither", "dragon", false), arbiter.update(dragon, 1000));
        assertEquals(EncounterArbiter.State.GRACE, arbiter.update(Optional.empty(), 1900).state());
        // Counted from 900, the last update that saw the wither, a 1000 ms grace still covers 1900
        // but not 1901; the last flag is true only on updates where the active encounter changes.
        assertEquals(new EncounterArbiter.Result(EncounterArbiter.State.NONE, "", "", true), arbiter.update(Optional.empty(), 1901));
        assertEquals(new EncounterArbiter.Result(EncounterArbiter.State.NONE, "", "", false), arbiter.update(Optional.empty(), 2000));
    }
}
