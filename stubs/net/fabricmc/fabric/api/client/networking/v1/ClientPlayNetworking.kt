// Stand-in for Fabric API's client networking: receivers by id, and a loopback to the server that
// delivers on the sending thread.
package net.fabricmc.fabric.api.client.networking.v1

import java.util.concurrent.ConcurrentHashMap
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_634

object ClientPlayNetworking {
    private val receivers = ConcurrentHashMap<class_2960, PlayChannelHandler>()

    @JvmStatic fun registerGlobalReceiver(id: class_2960, handler: PlayChannelHandler) {
        receivers[id] = handler
    }

    /**
     * With no open connection this drops the packet silently; Fabric throws IllegalStateException
     * when not in game.
     */
    @JvmStatic fun send(id: class_2960, buf: class_2540) {
        class_310.method_1551().method_1562()?.let { getSender(it).sendPacket(id, buf) }
    }

    @JvmStatic fun canSend(id: class_2960) = ServerPlayNetworking.hasReceiver(id)

    internal fun hasReceiver(id: class_2960) = receivers.containsKey(id)

    internal fun getSender(connection: class_634) = PacketSender { id, buf -> ServerPlayNetworking.receive(connection.listener, id, buf) }

    internal fun receive(connection: class_634, id: class_2960, buf: class_2540) {
        if (connection.listener.isOpen) {
            receivers[id]?.receive(class_310.method_1551(), connection, buf, getSender(connection))
        }
    }

    fun interface PlayChannelHandler {
        fun receive(client: class_310, handler: class_634, buf: class_2540, responseSender: PacketSender)
    }
}
