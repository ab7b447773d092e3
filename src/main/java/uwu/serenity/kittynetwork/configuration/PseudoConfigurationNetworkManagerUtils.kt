/*
 * Lets Kotlin code whose channel is also a manager provider get a listener's configuration
 * manager, by casting the listener to IServerGamePacketListenerImpl and passing the provider
 * along.
 */
@file:JvmName("PseudoConfigurationNetworkManagerKt")

package uwu.serenity.kittynetwork.configuration

import net.minecraft.class_3244

import uwu.serenity.kittynetwork.InternalApi
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.injection.IServerGamePacketListenerImpl

@InternalApi
context(provider: Ctx)
val <Ctx, R : PseudoConfigurationNetworkManager> class_3244.configurationManager: R where Ctx : NetworkChannel, Ctx : PseudoConfigurationNetworkManager.Provider<out R>
    get() = (this as IServerGamePacketListenerImpl).`kittynetwork$configurationTaskManager`(provider) as R
