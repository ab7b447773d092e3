// Stand-in for Minecraft's own classes, under their intermediary names: the members this mod calls,
// and plainly named members through which the host (the example and the tests) plays the game.
// One in-process client (class_310) is connected to every server player through a loopback.
@file:Suppress("DEPRECATION")

package net.minecraft

import io.netty.buffer.ByteBuf
import io.netty.buffer.DuplicatedByteBuf
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlin.math.max
import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.mixin.ServerGamePacketListenerImplMixin

/** Resource location. */
data class class_2960(private val namespace: String, private val path: String) {
    /**
     * No character check here; Minecraft throws on an invalid namespace or path.
     */
    fun method_12836(): String = namespace
    fun method_12832(): String = path
    override fun toString(): String = "$namespace:$path"
}

/** Packet buffer: a ByteBuf over the one it is built on. */
class class_2540(parent: ByteBuf) : DuplicatedByteBuf(parent)

/** Text component. */
class class_2561 private constructor(private val text: String) {
    override fun toString(): String = text

    companion object {
        @JvmStatic fun method_43470(text: String): class_2561 = class_2561(text)
    }
}

/** Event loop: tasks wait in a queue until the host runs them, as a game tick does. */
open class class_1255 : Executor {
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    override fun execute(task: Runnable) {
        tasks.add(task)
    }

    /** Host: runs the queued tasks, the ones they queue included. */
    fun runTasks() {
        while (true) (tasks.poll() ?: return).run()
    }
}

/** The client. */
class class_310 private constructor() : class_1255() {
    /** Host: the connection made by the latest join. */
    var connection: class_634? = null

    fun method_1562(): class_634? = connection?.takeIf { it.listener.isOpen }

    companion object {
        private val instance = class_310()
        @JvmStatic fun method_1551(): class_310 = instance
    }
}

/** The client's end of one player's connection. */
class class_634(val listener: class_3244) {
    fun method_10839(reason: class_2561) = listener.method_14367(reason)
}

/**
 * The server's end of a player's connection. In the game the mixin is merged into this class;
 * extending it stands in for that.
 */
class class_3244(val server: MinecraftServer, @JvmField val field_14140: class_3222) : ServerGamePacketListenerImplMixin() {
    val client = class_634(this)

    /** Host: why the connection closed, null while it is open. */
    var disconnectReason: class_2561? = null
        private set
    val isOpen get() = disconnectReason == null

    fun method_14367(reason: class_2561) {
        if (!isOpen) return
        disconnectReason = reason
        server.method_3760().players.remove(field_14140)
    }
}

/** Server player: a profile, a level and a position. */
class class_3222(server: MinecraftServer, private val profile: GameProfile, val level: class_3218?, val pos: class_2338) {
    @JvmField val field_13987 = class_3244(server, this)

    fun method_7334(): GameProfile = profile
    override fun toString(): String = profile.name
}

/** Player list. */
class class_3324 {
    val players: MutableList<class_3222> = CopyOnWriteArrayList()

    fun method_14571(): List<class_3222> = players
}

data class class_2338(val x: Int, val y: Int, val z: Int)

/** Chunk position. */
data class class_1923(val x: Int, val z: Int) {
    constructor(pos: class_2338) : this(pos.x shr 4, pos.z shr 4)
}

/** Level; field_9236 is true on the client. */
open class class_1937(@JvmField val field_9236: Boolean)

/** Server level. */
class class_3218(val server: MinecraftServer) : class_1937(false) {
    private val chunkSource = class_3215(class_3898(this))

    fun method_14178(): class_3215 = chunkSource
}

/** Server chunk source. */
class class_3215(@JvmField val field_17254: class_3898)

/** Chunk map: the players who see a chunk. */
class class_3898(private val level: class_3218) {
    /**
     * Fixed at 10 here; the game uses the server's view distance setting.
     */
    private val viewDistance = 10

    fun method_17210(pos: class_1923, onlyOnEdge: Boolean): List<class_3222> =
        level.server.method_3760().method_14571().filter {
            val at = class_1923(it.pos)
            val distance = max(abs(at.x - pos.x), abs(at.z - pos.z))
            it.level === level && if (onlyOnEdge) distance == viewDistance else distance <= viewDistance
        }
}

/** Block entity. */
class class_2586(private val level: class_1937?, private val pos: class_2338) {
    fun method_11002(): Boolean = level != null
    fun method_10997(): class_1937? = level
    fun method_11016(): class_2338 = pos
}
