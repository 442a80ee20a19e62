// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: a player's account; here its name.
package com.mojang.authlib;

public final class GameProfile {
    private final String name;

    /**
     * Takes only a name; authlib's constructor also takes a UUID.
     */
    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
