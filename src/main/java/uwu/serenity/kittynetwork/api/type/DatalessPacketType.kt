/*
 * Packet type for packets with no payload: encoding writes nothing, and decoding returns the one
 * stored instance, whose class serves as clazz.
 */
package uwu.serenity.kittynetwork.api.type

import net.minecraft.class_2540

data class DatalessPacketType<T : Any>(
    val instance: T
) : PacketType<T> {

    override val clazz: Class<T> = instance::class.java as Class<T>

    override fun decode(buf: class_2540): T {
        return instance
    }

    override fun T.encode(buf: class_2540) {
        // no-op
    }
}
