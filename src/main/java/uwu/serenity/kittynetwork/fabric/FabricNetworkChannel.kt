/*
 * Sends and receives typed packets over Fabric play networking for one channel, mapping each
 * registered packet type to an identifier and decoding incoming buffers before running handlers on
 * the network thread or the main executor. Configuration packets travel on a derived identifier
 * ending in "/configuration", and their server handlers run against the connection's configuration
 * manager. setupConfiguration must be called to hook connection events: on init it queues tasks
 * from every factory, and on join, in an early phase, it starts them. Until a connection's manager
 * reports completion, outgoing and incoming play packets on the server are held back, unless
 * configurationReady is false.
 */
package uwu.serenity.kittynetwork.fabric

import io.netty.buffer.Unpooled

import java.util.concurrent.Executor

import kotlinx.serialization.modules.SerializersModule

import net.fabricmc.api.EnvType
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.api.type.encode
import uwu.serenity.kittynetwork.api.type.packetType
import uwu.serenity.kittynetwork.configuration.PseudoConfigurationNetworkManager
import uwu.serenity.kittynetwork.configuration.configurationManager
import uwu.serenity.kittynetwork.fabric.client.FabricClientConfigurationContext
import uwu.serenity.kittynetwork.impl.BaseNetworkRegistrar

class FabricNetworkChannel(
    override val id: class_2960,
    override val protocolVersion: Int,
    serializersModule: SerializersModule
) : BaseNetworkRegistrar(serializersModule, true), NetworkChannel,
    PseudoConfigurationNetworkManager.Provider<FabricConfigurationManager> {

    override val networkChannel: NetworkChannel
        get() = this

    /**
     * The listener is read up front, but the buffer is built and encoded only inside the deferred
     * block. So an unregistered packet type throws only when the block runs, which may be after
     * configuration finishes.
     */
    override fun <Packet : Any> sendToPlayer(player: class_3222, packet: Packet) {
        val listener = player.field_13987
        deferIfInConfiguration(listener) {
            val buf = class_2540(Unpooled.buffer())
            val type = packet.packetType
            val id = packetIds[type] ?: throw IllegalArgumentException("Attempted to send packet that isn't a packet")
            type.encode(packet, buf)
            ServerPlayNetworking.send(player, id, buf)
        }
    }

    /**
     * Client-side sends are never deferred, so an unregistered type throws here immediately.
     */
    override fun <Packet : Any> sendToServer(packet: Packet) {
        val buf = class_2540(Unpooled.buffer())
        val type = packet.packetType
        val id = packetIds[type] ?: throw IllegalArgumentException("Attempted to send packet that isn't a packet")
        type.encode(packet, buf)
        ClientPlayNetworking.send(id, buf)
    }

    override fun <Packet : Any> registerPlayS2C(
        type: PacketType<Packet>,
        thread: HandlerThread,
        handler: (Packet) -> Unit
    ) {
        // The type is registered on every side, but the receiver is attached only in a client
        // environment, since the client networking API is only used there.
        val id = registerPacket(type)
        if (FabricLoader.getInstance().environmentType == EnvType.CLIENT) {
            ClientPlayNetworking.registerGlobalReceiver(id) { client, _, buf, _ ->
                val packet = type.decode(buf)
                handle(thread, client) { handler(packet) }
            }
        }
    }

    override fun <Packet : Any> registerPlayC2S(
        type: PacketType<Packet>,
        thread: HandlerThread,
        handler: (Packet, MinecraftServer, class_3222) -> Unit
    ) {
        val id = registerPacket(type)
        ServerPlayNetworking.registerGlobalReceiver(id) { server, player, listener, buf, _ ->
            val packet = type.decode(buf)
            // Decoding precedes deferral, so only the decoded packet is held while configuration
            // is pending, not the buffer.
            deferIfInConfiguration(listener) {
                handle(thread, server) { handler(packet, server, player) }
            }
        }
    }

    override fun <Packet : Any> registerConfigurationS2C(
        type: PacketType<Packet>,
        thread: HandlerThread,
        handler: ConfigurationContext.Client.(Packet) -> Unit
    ) {
        val id = registerPacket(type)
        if (FabricLoader.getInstance().environmentType == EnvType.CLIENT) {
            ClientPlayNetworking.registerGlobalReceiver(id.configurationId()) { client, _, buf, sender ->
                val packet = type.decode(buf)
                // The sender is wrapped so the handler can reply through the client context.
                val context = FabricClientConfigurationContext(sender)
                handle(thread, client) { context.handler(packet) }
            }
        }
    }

    override fun <Packet : Any> registerConfigurationC2S(
        type: PacketType<Packet>,
        thread: HandlerThread,
        handler: ConfigurationContext.Server.(Packet, MinecraftServer) -> Unit
    ) {
        val id = registerPacket(type)
        ServerPlayNetworking.registerGlobalReceiver(id.configurationId()) { server, _, listener, buf, _ ->
            val packet = type.decode(buf)
            // Configuration packets are not deferred; they run at once with the connection's
            // configuration manager as the handler's receiver.
            handle(thread, server) {
                listener.configurationManager.handler(packet, server)
            }
        }
    }

    /**
     * Keeps method_12836 and appends to method_12832; for example, "sync" becomes
     * "sync/configuration".
     */
    private fun class_2960.configurationId() = class_2960(this.method_12836(), this.method_12832() + "/configuration")

    private fun handle(thread: HandlerThread, main: Executor, block: () -> Unit) {
        // NETWORK runs the block inline on the thread that received the packet; MAIN posts it to
        // the client or server executor passed in.
        when (thread) {
            HandlerThread.NETWORK -> block()
            HandlerThread.MAIN -> main.execute { block() }
        }
    }

    /**
     * Throws NullPointerException through !! if the type was never registered.
     */
    internal fun configurationPacketId(type: PacketType<*>) = packetIds[type]!!.configurationId()

    /**
     * Unlike the send methods, this does not check registration; callers pair it with
     * configurationPacketId, which does.
     */
    internal fun <Packet : Any> encodePacket(packet: Packet): class_2540 {
        val buf = class_2540(Unpooled.buffer())
        val type = packet.packetType
        type.encode(packet, buf)
        return buf
    }

    override fun <Packet : Any> getType(klass: Class<out Packet>): PacketType<Packet> = typeOf(klass)

    override fun createTaskManager(listener: class_3244): FabricConfigurationManager {
        return FabricConfigurationManager(listener)
    }

    override fun setupConfiguration() {
        ServerPlayConnectionEvents.INIT.register { listener, server ->
            val profile = listener.field_14140.method_7334()
            val taskManager = listener.configurationManager
            // A factory may return null to add no task for this player.
            for (factory in configurationFactories) {
                val task = factory.create(server, profile)
                if (task != null) taskManager.addTask(task)
            }
        }
        // Configuration tasks start in a phase that runs before the default join listeners
        val earlyPhase = class_2960(id.method_12836(), "networks/${id.method_12832()}/early_phase")
        // Ordering the early phase before the default phase makes beginTasks run before ordinary
        // join listeners.
        ServerPlayConnectionEvents.JOIN.addPhaseOrdering(earlyPhase, Event.DEFAULT_PHASE)
        ServerPlayConnectionEvents.JOIN.register(earlyPhase) { listener, _, _ ->
            listener.configurationManager.beginTasks()
        }
    }

    // Runs the action right away, or holds it back until the connection's configuration tasks are complete
    private fun deferIfInConfiguration(listenerImpl: class_3244, action: () -> Unit) {
        // When configurationReady is false, no manager is consulted and every action runs at once.
        if (configurationReady) {
            val manager = listenerImpl.configurationManager
            if (manager.isComplete) action()
            else manager.defer { action() }
        } else action()
    }
}
