// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel: registered message types sent between the
// client and the integrated server of this process; every message is encoded, handed to the other end and decoded there.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final boolean versionsAccepted;
    private final Map<Class<?>, MessageBuilder<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, MessageBuilder<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, boolean versionsAccepted) {
        this.name = name;
        this.versionsAccepted = versionsAccepted;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Server to client: the target names the server end of a player's connection. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        deliver(target.connection(), NetworkDirection.PLAY_TO_CLIENT, message);
    }

    /** Client to server, through the client's connection. */
    public <M> void sendToServer(M message) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener listener = minecraft == null ? null : minecraft.m_91403_();
        deliver(listener == null ? null : listener.m_104910_(), NetworkDirection.PLAY_TO_SERVER, message);
    }

    /** Both sides of this process have the mod, so the channel is there while the link is up. */
    public boolean isRemotePresent(Connection connection) {
        // Forge looks for this channel in the list the remote sent at login; here only the
        // accepted versions and a live link count.
        return versionsAccepted && connection != null && connection.isConnected();
    }

    private void deliver(Connection from, NetworkDirection direction, Object message) {
        MessageBuilder<?> sent = byType.get(message.getClass());
        if (sent == null || sent.direction != direction) {
            throw new IllegalStateException(message.getClass().getName() + " is not registered for " + direction + " on " + name);
        }
        if (from == null || !from.isConnected() || from.peer() == null) return;
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130130_(sent.id);
        sent.encode(message, buffer);
        Connection to = from.peer();
        ServerPlayer sender = direction == NetworkDirection.PLAY_TO_SERVER ? to.player() : null;
        to.receive(() -> receive(buffer, direction, sender));
    }

    private void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer sender) {
        int id = buffer.m_130242_();
        MessageBuilder<?> received = byId.get(id);
        if (received == null || received.direction != direction) {
            throw new IllegalStateException("Unknown message id " + id + " for " + direction + " on " + name);
        }
        received.decodeAndHandle(buffer, new NetworkEvent.Context(sender));
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * Stored as given, so it runs on whatever thread the receiving connection runs its task;
         * Forge wraps it to run on the main thread and mark the packet handled.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /** Registers the message; refuses a missing part or an id or class already registered on the channel. */
        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException(type.getName() + " needs an encoder, a decoder and a consumer");
            }
            synchronized (channel) {
                if (channel.byId.containsKey(id) || channel.byType.containsKey(type)) {
                    throw new IllegalStateException("Message id " + id + " or " + type.getName() + " already registered on " + channel.name);
                }
                channel.byId.put(id, this);
                channel.byType.put(type, this);
            }
        }

        private void encode(Object message, FriendlyByteBuf buffer) {
            encoder.accept(type.cast(message), buffer);
        }

        private void decodeAndHandle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M message;
            try {
                message = decoder.apply(buffer);
            } catch (RuntimeException e) {
                throw new IllegalStateException("Failed to decode " + type.getName() + " on " + channel.name + ": " + e.getMessage(), e);
            }
            if (buffer.readableBytes() != 0) {
                throw new IllegalStateException("Decoding " + type.getName() + " on " + channel.name + " left "
                        + buffer.readableBytes() + " bytes unread");
            }
            consumer.accept(message, () -> context);
        }
    }
}
