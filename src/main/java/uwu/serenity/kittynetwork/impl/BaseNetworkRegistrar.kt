/*
 * Base registrar that turns each packet class into an id under its channel and keeps lookups both
 * ways, alongside the configuration-task factories. Subclasses supply the channel and
 * setupConfiguration. registerPacket fills packetTypes and packetIds, which typeOf and
 * getPacketType read, and invokeTaskFactories runs the stored factories for a joining profile.
 */
package uwu.serenity.kittynetwork.impl

import com.mojang.authlib.GameProfile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.class_2960
import net.minecraft.server.MinecraftServer
import kotlinx.serialization.modules.SerializersModule
import uwu.serenity.kittynetwork.InternalApi
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.platform.createResourceLocation

@InternalApi
public abstract class BaseNetworkRegistrar(
    @PublishedApi
    internal val serializersModule: SerializersModule,
    private val versionInId: Boolean
): NetworkChannel.Registrar() {
    protected val packetTypes: MutableMap<Class<*>, PacketType<*>> = ConcurrentHashMap()
    protected val packetIds: MutableMap<PacketType<*>, class_2960> = ConcurrentHashMap()

    protected abstract val networkChannel: NetworkChannel

    /**
     * Throws instead of returning null when the class was never registered, because null cannot be
     * cast to a non-null PacketType.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <P: Any> getPacketType(type: Class<P>): PacketType<P> = packetTypes[type] as PacketType<P>

    /**
     * Builds the method_12832 part, then protocolVersion when versionInId is set, then the class
     * name, all under the channel's method_12836 part. For example, parts "mymod" and "main",
     * version 2 and class com.example.PingPacket give mymod:main/2/com.example.pingpacket.
     * Characters outside VALID_ID_CHARS are dropped after lowercasing.
     */
    private fun packetId(packetType: PacketType<*>): class_2960 =
        createResourceLocation(
            networkChannel.id.method_12836(),
            if (versionInId) "${networkChannel.id.method_12832()}/${networkChannel.protocolVersion}/${packetType.clazz.canonicalName.lowercase().replace('$', '.').filter { it in VALID_ID_CHARS }}"
            else "${networkChannel.id.method_12832()}/${packetType.clazz.canonicalName.lowercase().replace('$', '.').filter { it in VALID_ID_CHARS }}"
        )

    /**
     * Registering the same type again recomputes its id and overwrites both map entries.
     */
    protected fun <P: Any> registerPacket(type: PacketType<P>): class_2960 {
        val id = packetId(type)
        packetIds[type] = id
        packetTypes[type.clazz] = type
        return id
    }

    protected val configurationFactories: MutableList<ConfigurationTask.Factory<*>> = CopyOnWriteArrayList()
    @JvmField
    protected var configurationReady = false

    protected abstract fun setupConfiguration()

    /**
     * setupConfiguration runs once, before the first factory is stored.
     */
    override fun <T: ConfigurationTask> registerConfigurationTask(factory: ConfigurationTask.Factory<out T>) {
        if (!this.configurationReady) {
            setupConfiguration()
            this.configurationReady = true
        }

        configurationFactories.add(factory)
    }

    /**
     * Walks the factories in registration order, and a factory that returns null adds no task.
     */
    protected inline fun invokeTaskFactories(
        server: MinecraftServer,
        profile: GameProfile,
        consumer: (ConfigurationTask) -> Unit
    ) {
        for (factory in configurationFactories) {
            factory.create(server, profile)?.let(consumer)
        }
    }

    @Suppress("UNCHECKED_CAST")
    public fun <P: Any> typeOf(clazz: Class<out P>): PacketType<P> = packetTypes[clazz] as PacketType<P>

    private companion object {
        // Holds lowercase ASCII letters, digits and _ - / . characters. '$' has already been
        // turned into '.', so nested names keep a separator.
        private val VALID_ID_CHARS: CharArray
        init {
            val chars = mutableListOf<Char>()
            chars.addAll("abcdefghijklmnopqrstuvwxyz".toList())
            chars.addAll("0123456789".toList())
            @Suppress("KotlinConstantConditions")
            chars.addAll(charArrayOf('_', '-', '/', '.').toList())
            VALID_ID_CHARS = chars.toCharArray()
        }
    }
}
