@file:JvmName("NetworkChannelKt")

package uwu.serenity.kittynetwork.api

import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

import net.minecraft.class_2960

import uwu.serenity.kittynetwork.platform.NetworkProvider

/**
 * Builds a channel through the platform provider, which runs builder to register packets. With no
 * serializers given, an empty module is used.
 */
public fun NetworkChannel(
    id: class_2960,
    protocolVersion: Int,
    serializers: SerializersModule = EmptySerializersModule(),
    builder: NetworkChannel.Registrar.() -> Unit,
): NetworkChannel {
    return NetworkProvider.createChannel(id, protocolVersion, serializers, builder)
}
