package uwu.serenity.kittynetwork.api.type

import net.minecraft.class_2540

import uwu.serenity.kittynetwork.api.NetworkChannel

/**
 * Looks up the type by the packet's runtime class, so a subclass needs its own registration in the
 * channel.
 */
context(channel: NetworkChannel)
val <Packet : Any> Packet.packetType: PacketType<Packet>
    get() = channel.getType(this.javaClass)

// Lets code outside a PacketType scope call its encode extension
fun <P : Any> PacketType<P>.encode(packet: P, buf: class_2540) {
    // Calls through here keep the packet's type parameter matched to this PacketType.
    packet.encode(buf)
}
