// Stand-in for Fabric API's server networking: receivers by id, and a loopback to the in-process
// client that delivers on the sending thread.
package net.fabricmc.fabric.api.networking.v1

import java.util.concurrent.ConcurrentHashMap
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

fun interface PacketSender {
    fun sendPacket(id: class_2960, buf: class_2540)
}

object ServerPlayConnectionEvents {
    @JvmField val INIT = Event<Init>()
    @JvmField val JOIN = Event<Join>()

    fun interface Init {
        fun onPlayInit(handler: class_3244, server: MinecraftServer)
    }

    fun interface Join {
        fun onPlayReady(handler: class_3244, sender: PacketSender, server: MinecraftServer)
    }
}

object ServerPlayNetworking {
    private val receivers = ConcurrentHashMap<class_2960, PlayChannelHandler>()

    @JvmStatic fun registerGlobalReceiver(id: class_2960, handler: PlayChannelHandler) {
        receivers[id] = handler
    }

    @JvmStatic fun send(player: class_3222, id: class_2960, buf: class_2540) = getSender(player.field_13987).sendPacket(id, buf)

    @JvmStatic fun getSender(handler: class_3244) = PacketSender { id, buf -> ClientPlayNetworking.receive(handler.client, id, buf) }

    /**
     * Ignores handler: true if any client receiver has this id, whereas Fabric checks the channels
     * that connection's client declared.
     */
    @JvmStatic fun canSend(handler: class_3244, id: class_2960) = ClientPlayNetworking.hasReceiver(id)

    internal fun hasReceiver(id: class_2960) = receivers.containsKey(id)

    internal fun receive(handler: class_3244, id: class_2960, buf: class_2540) {
        if (handler.isOpen) {
            receivers[id]?.receive(handler.server, handler.field_14140, handler, buf, ClientPlayNetworking.getSender(handler.client))
        }
    }

    fun interface PlayChannelHandler {
        fun receive(server: MinecraftServer, player: class_3222, handler: class_3244, buf: class_2540, responseSender: PacketSender)
    }
}
