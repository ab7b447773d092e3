/*
 * Adapts a ByteCodec into a PacketType by passing the buffer straight to the codec in both
 * directions. The class is passed in explicitly because the codec's type argument is not available
 * at runtime.
 */
package uwu.serenity.kittynetwork.api.type.bytecodecs

import com.teamresourceful.bytecodecs.base.ByteCodec

import net.minecraft.class_2540

import uwu.serenity.kittynetwork.api.type.PacketType

data class ByteCodecPacketType<Packet : Any>(
    override val clazz: Class<Packet>,
    val codec: ByteCodec<Packet>
) : PacketType<Packet> {

    override fun decode(buf: class_2540): Packet {
        return codec.decode(buf)
    }

    override fun Packet.encode(buf: class_2540) {
        codec.encode(this, buf)
    }
}
