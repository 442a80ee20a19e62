// Stand-in for Forge 47's net.minecraftforge.network.NetworkRegistry: creates simple channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private NetworkRegistry() {
    }

    /** Both ends in this process run the same mod, so each side is offered the channel's own version. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        String own = version.get();
        return new SimpleChannel(name, clientAccepts.test(own) && serverAccepts.test(own));
    }

    /** Accepts a remote without the channel (null) or with exactly this version. */
    public static Predicate<String> acceptMissingOr(String version) {
        return remote -> remote == null || version.equals(remote);
    }
}
