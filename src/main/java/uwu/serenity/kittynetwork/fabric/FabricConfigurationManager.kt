/*
 * Sends and probes configuration-phase packets on the server over Fabric play networking, for the
 * listener held by the pseudo-configuration manager. Both overrides cast the channel to
 * FabricNetworkChannel, which supplies configurationPacketId and encodePacket.
 */
package uwu.serenity.kittynetwork.fabric

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_3244
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.api.type.packetType
import uwu.serenity.kittynetwork.configuration.PseudoConfigurationNetworkManager

public class FabricConfigurationManager(
    listener: class_3244
): PseudoConfigurationNetworkManager(listener) {
    /**
     * Fetched on the first send and reused afterwards; canSend never touches it.
     */
    private val sender by lazy { ServerPlayNetworking.getSender(listener) }

    override fun <Packet: Any> NetworkChannel.sendPacket(packet: Packet) {
        this as FabricNetworkChannel
        sender.sendPacket(
            configurationPacketId(packet.packetType),
            encodePacket(packet)
        )
    }

    override fun <Packet: Any> NetworkChannel.canSend(
        packetType: PacketType<Packet>
    ): Boolean {
        this as FabricNetworkChannel
        return ServerPlayNetworking.canSend(listener, configurationPacketId(packetType))
    }
}
