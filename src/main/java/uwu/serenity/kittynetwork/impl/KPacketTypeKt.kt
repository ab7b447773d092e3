package uwu.serenity.kittynetwork.impl

import kotlin.reflect.KClass
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.type.PacketType

/**
 * Only registrars extending BaseNetworkRegistrar work here; any other Registrar throws
 * ClassCastException.
 */
@PublishedApi
internal inline fun <reified P: Any> NetworkChannel.Registrar.createPacketType(klass: KClass<P>): PacketType<P> =
    KPacketType(klass, (this as BaseNetworkRegistrar).serializersModule)
