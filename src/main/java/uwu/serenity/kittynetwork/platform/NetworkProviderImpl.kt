/*
 * Supplies the Fabric implementation of NetworkProvider: each createChannel call builds a new
 * FabricNetworkChannel and runs the caller's registration block on it before returning it.
 */
package uwu.serenity.kittynetwork.platform

import kotlinx.serialization.modules.SerializersModule
import net.minecraft.class_2960
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.fabric.FabricNetworkChannel

@PublishedApi
internal class NetworkProviderImpl : NetworkProvider {
	override fun createChannel(
		id: class_2960,
		protocolVersion: Int,
		serializers: SerializersModule,
		builder: NetworkChannel.Registrar.() -> Unit
	): NetworkChannel = FabricNetworkChannel(id, protocolVersion, serializers).apply(builder)
}
