// Stand-in for Forge 47's net.minecraftforge.network.NetworkDirection: which way a play message travels.
package net.minecraftforge.network;

/**
 * Forge also has LOGIN_TO_SERVER and LOGIN_TO_CLIENT, which this stub lacks.
 */
public enum NetworkDirection {
    PLAY_TO_CLIENT,
    PLAY_TO_SERVER
}
