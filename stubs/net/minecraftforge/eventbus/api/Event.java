// Stand-in for Forge's net.minecraftforge.eventbus.api.Event: the base of every event posted on a bus.
package net.minecraftforge.eventbus.api;

/**
 * Forge's Event also carries cancellation and a result; this stub has neither.
 */
public class Event {
}
