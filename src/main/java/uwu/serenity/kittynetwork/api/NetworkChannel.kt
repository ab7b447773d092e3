/*
 * Declares a packet channel that sends packet objects of any class to the server, to one player or
 * to many players, together with a registrar for handlers in the play and configuration phases. A
 * channel comes from the top-level NetworkChannel function, which hands the id, protocol version,
 * serializers module and a registration block to NetworkProvider. The block is typed with a
 * Registrar as its receiver. Each reified register call turns the packet's Kotlin class into a
 * PacketType and forwards to the matching abstract overload, which implementations must supply.
 */
package uwu.serenity.kittynetwork.api

import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.impl.createPacketType
import uwu.serenity.kittynetwork.platform.NetworkProvider

public interface NetworkChannel {
    public val id: class_2960

    public val protocolVersion: Int

    public fun <Packet : Any> sendToServer(packet: Packet)

    public fun <Packet : Any> sendToPlayer(player: class_3222, packet: Packet)

    /**
     * Calls sendToPlayer once per entry in iteration order. An empty collection sends nothing, and
     * a player listed twice gets the packet twice.
     */
    public fun <Packet : Any> broadcast(players: Collection<class_3222>, packet: Packet) {
        for (it in players) {
            sendToPlayer(it, packet)
        }
    }

    /**
     * The out-projection lets a Class of any subtype of Packet be passed while the result stays
     * typed to Packet.
     */
    public fun <Packet : Any> getType(klass: Class<out Packet>): PacketType<Packet>

    /**
     * Registration API for the channel builder block. The inline overloads are conveniences, and
     * each ends in one of the five abstract methods an implementation must provide.
     */
    public abstract class Registrar {
        // The reified overloads read the packet class at the call site, build its PacketType with
        // createPacketType and forward it. Play handlers default to HandlerThread.MAIN and
        // configuration handlers to HandlerThread.NETWORK, and the abstract overloads keep the
        // same defaults.
        public inline fun <reified Packet : Any> registerPlayS2C(
            thread: HandlerThread = HandlerThread.MAIN,
            noinline handler: (Packet) -> Unit,
        ): Unit = registerPlayS2C(this.createPacketType(Packet::class), thread, handler)

        public inline fun <reified Packet : Any> registerPlayC2S(
            thread: HandlerThread = HandlerThread.MAIN,
            noinline handler: (Packet, MinecraftServer, class_3222) -> Unit,
        ): Unit = registerPlayC2S(this.createPacketType(Packet::class), thread, handler)

        public inline fun <reified Packet : Any> registerConfigurationS2C(
            thread: HandlerThread = HandlerThread.NETWORK,
            noinline handler: (ConfigurationContext.Client, Packet) -> Unit,
        ): Unit = registerConfigurationS2C(this.createPacketType(Packet::class), thread, handler)

        // The handler takes ConfigurationContext.Server as its receiver. Kotlin treats that
        // function type as interchangeable with one that takes the context as its first argument,
        // so it is passed straight to the abstract overload.
        public inline fun <reified Packet : Any> registerConfigurationC2S(
            thread: HandlerThread = HandlerThread.NETWORK,
            noinline handler: ConfigurationContext.Server.(Packet, MinecraftServer) -> Unit,
        ): Unit = registerConfigurationC2S(this.createPacketType(Packet::class), thread, handler)

        public abstract fun <Packet : Any> registerPlayS2C(
            type: PacketType<Packet>,
            thread: HandlerThread = HandlerThread.MAIN,
            handler: (Packet) -> Unit,
        )

        public abstract fun <Packet : Any> registerPlayC2S(
            type: PacketType<Packet>,
            thread: HandlerThread = HandlerThread.MAIN,
            handler: (Packet, MinecraftServer, class_3222) -> Unit,
        )

        public abstract fun <Packet : Any> registerConfigurationS2C(
            type: PacketType<Packet>,
            thread: HandlerThread = HandlerThread.NETWORK,
            handler: (ConfigurationContext.Client, Packet) -> Unit,
        )

        public abstract fun <Packet : Any> registerConfigurationC2S(
            type: PacketType<Packet>,
            thread: HandlerThread = HandlerThread.NETWORK,
            handler: (ConfigurationContext.Server, Packet, MinecraftServer) -> Unit,
        )

        // Takes a factory rather than a task instance. Because of out T, a factory of any
        // ConfigurationTask subtype is accepted.
        public abstract fun <T : ConfigurationTask> registerConfigurationTask(factory: ConfigurationTask.Factory<out T>)
    }
}

/**
 * Constructor-style builder. When no serializers module is given, an empty module is used, and
 * every argument is handed unchanged to NetworkProvider.createChannel, whose result is returned.
 */
public fun NetworkChannel(
    id: class_2960,
    protocolVersion: Int,
    serializers: SerializersModule = EmptySerializersModule(),
    builder: NetworkChannel.Registrar.() -> Unit,
): NetworkChannel {
    return NetworkProvider.createChannel(id, protocolVersion, serializers, builder)
}
