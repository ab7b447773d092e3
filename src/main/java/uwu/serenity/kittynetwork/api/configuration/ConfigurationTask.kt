package uwu.serenity.kittynetwork.api.configuration

import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer

/**
 * One step of a connection's configuration phase. It runs when the previous task finishes, and stays
 * active until [ConfigurationContext.Server.finishTask] is called with its [key].
 */
interface ConfigurationTask {

    /**
     * finishTask must name this key; naming another task's key while this one runs throws
     * IllegalStateException.
     */
    val key: Key

    fun run(context: ConfigurationContext.Server)

    data class Key(val name: String)

    /**
     * Creates the task for one joining player; null adds no task for that player.
     */
    fun interface Factory<T : ConfigurationTask> {

        fun create(server: MinecraftServer, profile: GameProfile): T?
    }
}
