/*
 * Declares what code running while a connection is being configured can do: send packets through a
 * channel, check whether a packet type can be sent, and disconnect with a message; the server side
 * can also end the running task.
 */
package uwu.serenity.kittynetwork.api.configuration

import net.minecraft.class_2561

import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.type.PacketType

sealed interface ConfigurationContext {

    fun <Packet : Any> NetworkChannel.sendPacket(packet: Packet)

    fun <Packet : Any> NetworkChannel.canSend(packetType: PacketType<Packet>): Boolean

    fun disconnect(message: class_2561)

    interface Client : ConfigurationContext {

    }

    interface Server : ConfigurationContext {

        fun finishTask(key: ConfigurationTask.Key)
    }
}
