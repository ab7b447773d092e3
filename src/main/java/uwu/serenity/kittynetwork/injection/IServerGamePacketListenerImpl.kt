/*
 * Gives library code, through a server play listener, the PseudoConfigurationNetworkManager kept
 * for a given NetworkChannel on that connection.
 */
package uwu.serenity.kittynetwork.injection

import uwu.serenity.kittynetwork.InternalApi
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.configuration.PseudoConfigurationNetworkManager

/**
 * Added to class_3244 by ServerGamePacketListenerImplMixin.
 */
@InternalApi
interface IServerGamePacketListenerImpl {

    fun `kittynetwork$configurationTaskManager`(channel: NetworkChannel): PseudoConfigurationNetworkManager
}
