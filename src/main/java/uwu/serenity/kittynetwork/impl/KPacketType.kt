/*
 * Packet type backed by kotlinx.serialization. The serializer for the class is looked up in the
 * module once at construction. decode and encode then pass that serializer and the same module to
 * readSerializable and writeSerializable. createPacketType builds one using the registrar's
 * module.
 */
package uwu.serenity.kittynetwork.impl

import kotlin.reflect.KClass
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import net.minecraft.class_2540
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.serialization.readSerializable
import uwu.serenity.kittynetwork.serialization.writeSerializable

public class KPacketType<P: Any>(
    klass: KClass<P>,
    private val module: SerializersModule = EmptySerializersModule(),
): PacketType<P> {
    /**
     * Looks up a non-nullable serializer with no type arguments, so a class with no serializer
     * fails here, when the type is created, not on first send.
     */
    @Suppress("UNCHECKED_CAST")
    @OptIn(ExperimentalSerializationApi::class)
    private val serializer = module.serializer(
        klass,
        emptyList(),
        false
    ) as KSerializer<P>

    override val clazz: Class<P> = klass.java

    override fun decode(buf: class_2540): P = buf.readSerializable(
        serializer, module
    )

    override fun P.encode(buf: class_2540) = buf.writeSerializable(
        serializer, this, module
    )
}

/**
 * Works only for registrars that extend BaseNetworkRegistrar; any other registrar throws
 * ClassCastException.
 */
@PublishedApi
internal inline fun <reified P: Any> NetworkChannel.Registrar.createPacketType(klass: KClass<P>): PacketType<P> =
    KPacketType(klass, (this as BaseNetworkRegistrar).serializersModule)
