/*
 * Ties one packet class to how it is read from and written to a buffer.
 */
package uwu.serenity.kittynetwork.api.type

import net.minecraft.class_2540

interface PacketType<Packet : Any> {

    val clazz: Class<Packet>

    fun decode(buf: class_2540): Packet

    fun Packet.encode(buf: class_2540)
}
