/*
 * Defines how a network channel is created without naming a platform. Callers use the Impl
 * companion, which forwards createChannel to the implementation returned by loadPlatform when the
 * companion is first initialized.
 */
package uwu.serenity.kittynetwork.platform

import kotlinx.serialization.modules.SerializersModule
import net.minecraft.class_2960
import uwu.serenity.kittynetwork.InternalApi
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.platform.internal.loadPlatform

/**
 * Delegates to the platform's [NetworkProvider] implementation loaded using [loadPlatform]
 */
@InternalApi
interface NetworkProvider {
    fun createChannel(
        id: class_2960, protocolVersion: Int, serializers: SerializersModule, builder: NetworkChannel.Registrar.() -> Unit
    ): NetworkChannel

    companion object Impl : NetworkProvider by loadPlatform()
}
