/*
 * Client-side configuration context that sends packets through the given Fabric PacketSender and
 * checks whether a channel's configuration id can be sent. Like the server manager, it casts each
 * channel to FabricNetworkChannel for the id and the encoding, so other channel types throw
 * ClassCastException.
 */
package uwu.serenity.kittynetwork.fabric.client

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.minecraft.class_2561
import net.minecraft.class_310
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.api.type.packetType
import uwu.serenity.kittynetwork.fabric.FabricNetworkChannel

public class FabricClientConfigurationContext(
    public val sender: PacketSender
): ConfigurationContext.Client {
    override fun <Packet: Any> NetworkChannel.canSend(
        packetType: PacketType<Packet>
    ): Boolean {
        this as FabricNetworkChannel
        // Asks ClientPlayNetworking directly rather than going through the stored sender.
        return ClientPlayNetworking.canSend(configurationPacketId(packetType))
    }

    override fun <Packet: Any> NetworkChannel.sendPacket(packet: Packet) {
        this as FabricNetworkChannel
        sender.sendPacket(
            configurationPacketId(packet.packetType),
            encodePacket(packet)
        )
    }

    override fun disconnect(message: class_2561) {
        // If method_1562 returns null, the message is dropped and nothing happens.
        class_310.method_1551().method_1562()?.method_10839(message)
    }
}
