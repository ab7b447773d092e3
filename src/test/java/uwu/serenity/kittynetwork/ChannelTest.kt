/*
 * Checks NetworkChannel over the in-process loopback between a MinecraftServer and the single
 * client: ids built from channel path, version and class, handler threads in both directions, no
 * client receivers on a dedicated server, contextual CBOR fields, ByteCodec types, and failures
 * for unregistered classes. Receivers live in process-wide maps, so each test uses its own channel
 * path and player name. MAIN handlers run only when a test drains a queue with runTasks.
 */
package uwu.serenity.kittynetwork

import com.teamresourceful.bytecodecs.base.ByteCodec
import io.netty.buffer.ByteBuf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.serialization.Contextual
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.SerializersModule
import net.fabricmc.api.EnvType
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.type.DatalessPacketType
import uwu.serenity.kittynetwork.api.type.bytecodecs.ByteCodecPacketType

class ChannelTest {
    @Serializable data class Hello(val text: String, val count: Int)
    @Serializable data class Tagged(@Contextual val id: class_2960, val note: String)
    /**
     * The NETWORK handler receives this very instance, as assertSame checks.
     */
    object Ping
    data class Point(val x: Int, val y: Int)

    object PointCodec : ByteCodec<Point> {
        override fun encode(value: Point, buffer: ByteBuf) {
            buffer.writeInt(value.x).writeInt(value.y)
        }

        override fun decode(buffer: ByteBuf) = Point(buffer.readInt(), buffer.readInt())
    }

    object IdSerializer : KSerializer<class_2960> {
        override val descriptor = PrimitiveSerialDescriptor("id", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: class_2960) = encoder.encodeString("${value.method_12836()}:${value.method_12832()}")
        /**
         * Splits on every colon: a:b/c gives a and b/c, so a path may hold slashes, but anything
         * after a second colon is lost.
         */
        override fun deserialize(decoder: Decoder) = decoder.decodeString().split(':').let { class_2960(it[0], it[1]) }
    }

    private val server = MinecraftServer()
    /**
     * One client object serves every test, and its connection follows the latest join.
     */
    private val client = class_310.method_1551()

    @Test
    fun `a new channel registers each packet under its channel, version and class`() {
        val channel = NetworkChannel(class_2960("example", "net"), 2) {
            registerPlayC2S<Hello> { _, _, _ -> }
            registerConfigurationC2S<Tagged> { _, _ -> }
        }
        // The expected path is net, then the version 2, then ChannelTest$Hello lowercased with $
        // as a dot; client canSend checks for a server receiver under it, and configuration
        // packets add /configuration.
        assertTrue(ClientPlayNetworking.canSend(class_2960("example", "net/2/uwu.serenity.kittynetwork.channeltest.hello")))
        assertTrue(ClientPlayNetworking.canSend(class_2960("example", "net/2/uwu.serenity.kittynetwork.channeltest.tagged/configuration")))
        assertEquals(Hello::class.java, channel.getType(Hello::class.java).clazz)
    }

    @Test
    fun `server to client runs MAIN handlers at the client's tick and NETWORK handlers at once`() {
        val main = mutableListOf<Hello>()
        val network = mutableListOf<Ping>()
        val channel = NetworkChannel(class_2960("test", "s2c"), 1) {
            // No thread is given, so this is the MAIN handler that the assertions expect to wait.
            registerPlayS2C<Hello> { main += it }
            registerPlayS2C(DatalessPacketType(Ping), HandlerThread.NETWORK) { network += it }
        }
        val player = server.join("s2c")
        channel.sendToPlayer(player, Hello("hi", 3))
        channel.sendToPlayer(player, Ping)
        // The loopback delivers on the sending thread, so the NETWORK handler has already run
        // while the MAIN one is still queued.
        assertSame(Ping, network.single())
        assertTrue(main.isEmpty())
        client.runTasks()
        assertEquals(listOf(Hello("hi", 3)), main)
    }

    @Test
    fun `a dedicated server registers no client receivers`() {
        // Only construction runs as a dedicated server; finally restores CLIENT on the shared
        // loader even if construction throws.
        FabricLoader.getInstance().environmentType = EnvType.SERVER
        try {
            NetworkChannel(class_2960("test", "dedicated"), 1) { registerPlayS2C<Hello> { } }
        } finally {
            FabricLoader.getInstance().environmentType = EnvType.CLIENT
        }
        val id = class_2960("test", "dedicated/1/uwu.serenity.kittynetwork.channeltest.hello")
        // Server canSend looks for a client receiver under that id, so false means none was
        // registered.
        assertFalse(ServerPlayNetworking.canSend(server.join("dedicated").field_13987, id))
    }

    @Test
    fun `client to server hands the handler the packet, the server and the sender`() {
        var received: Triple<Hello, MinecraftServer, class_3222>? = null
        val channel = NetworkChannel(class_2960("test", "c2s"), 1) {
            registerPlayC2S<Hello> { packet, server, player -> received = Triple(packet, server, player) }
        }
        val player = server.join("c2s")
        channel.sendToServer(Hello("up", 2))
        // The C2S handler defaults to MAIN, so it still waits in the server's queue.
        assertNull(received)
        server.runTasks()
        assertEquals(Triple(Hello("up", 2), server, player), received)
    }

    @Test
    fun `contextual fields and byte codecs carry their data`() {
        val received = mutableListOf<Any>()
        val module = SerializersModule { contextual(class_2960::class, IdSerializer) }
        // The module is the third argument; without it, encoding Tagged's id would throw.
        val channel = NetworkChannel(class_2960("test", "types"), 1, module) {
            registerPlayC2S<Tagged>(HandlerThread.NETWORK) { packet, _, _ -> received += packet }
            registerPlayC2S(ByteCodecPacketType(Point::class.java, PointCodec), HandlerThread.NETWORK) { packet, _, _ -> received += packet }
        }
        server.join("types")
        channel.sendToServer(Tagged(class_2960("a", "b/c"), "note"))
        channel.sendToServer(Point(7, -2))
        // NETWORK handlers ran during each send, so the list is already in send order.
        assertEquals(listOf(Tagged(class_2960("a", "b/c"), "note"), Point(7, -2)), received)
    }

    @Test
    fun `sending a packet that was never registered throws`() {
        val channel = NetworkChannel(class_2960("test", "unregistered"), 1) { registerPlayS2C<Hello> { } }
        val player = server.join("unregistered")
        // Point is registered in neither direction on this channel, so both sends must throw.
        assertFails { channel.sendToPlayer(player, Point(0, 0)) }
        assertFails { channel.sendToServer(Point(0, 0)) }
    }
}
