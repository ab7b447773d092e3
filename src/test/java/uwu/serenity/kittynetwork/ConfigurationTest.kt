/*
 * Checks the configuration phase: tasks run one at a time from join, and play packets sent either
 * way wait until the last one finishes, then go in order. Each channel keeps its own tasks, tasks
 * talk with the client through configuration packets, either side can disconnect, and too many
 * waiting actions disconnect the player. Handlers use NETWORK, so log records events as they
 * happen.
 */
package uwu.serenity.kittynetwork

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.configuration.configurationManager
import uwu.serenity.kittynetwork.fabric.FabricNetworkChannel

class ConfigurationTest {
    @Serializable data class Note(val n: Int)
    @Serializable data class Question(val text: String)
    @Serializable data class Reply(val text: String)

    private val server = MinecraftServer()
    private val log = mutableListOf<String>()
    /**
     * Each task's server context; finishTask is called through the latest one.
     */
    private val contexts = mutableListOf<ConfigurationContext.Server>()

    /**
     * Builds a task that logs its run, keeps its context and runs the body with that context as
     * receiver.
     */
    private fun task(name: String, run: ConfigurationContext.Server.() -> Unit = {}) = object : ConfigurationTask {
        override val key = ConfigurationTask.Key(name)

        override fun run(context: ConfigurationContext.Server) {
            log += "run $name"
            contexts += context
            context.run()
        }
    }

    // A channel whose tasks are given only to the player of that name.
    private fun channel(path: String, player: String, vararg tasks: ConfigurationTask) = NetworkChannel(class_2960("test", path), 1) {
        registerPlayS2C<Note>(HandlerThread.NETWORK) { log += "client ${it.n}" }
        registerPlayC2S<Note>(HandlerThread.NETWORK) { packet, _, _ -> log += "server ${packet.n}" }
        // The factory returns null for every other player, giving them no task; all matching joins
        // reuse the one task object.
        for (task in tasks) registerConfigurationTask { _, profile -> task.takeIf { profile.name == player } }
    }

    @Test
    fun `tasks run one by one from join and hold play packets back until the last one finishes`() {
        ServerPlayConnectionEvents.JOIN.register { _, _, _ -> log += "join listener" }
        val channel = channel("tasks", "tasks", task("first"), task("second"))
        val player = server.join("tasks")
        channel.sendToPlayer(player, Note(1))
        channel.sendToServer(Note(2))
        // Only the first task has run; both Notes are held, so neither handler has logged.
        assertEquals(listOf("run first", "join listener"), log)
        // A key that is not the running task throws IllegalStateException.
        assertFailsWith<IllegalStateException> { contexts.last().finishTask(ConfigurationTask.Key("second")) }
        contexts.last().finishTask(ConfigurationTask.Key("first"))
        // Finishing the last task releases the held actions in queue order, client 1 then server
        // 2, and Note 3 then goes straight through.
        contexts.last().finishTask(ConfigurationTask.Key("second"))
        channel.sendToPlayer(player, Note(3))
        assertEquals(listOf("run first", "join listener", "run second", "client 1", "server 2", "client 3"), log)
        // A network thread that read the flag just before the last task finished queues after the drain.
        with(channel as FabricNetworkChannel) { player.field_13987.configurationManager.defer { log += "late" } }
        // Once the phase is over, a deferred action runs at once, so late is already the last
        // entry.
        assertEquals("late", log.last())

        log.clear()
        // No factory matches this name, so the play packet follows the join listener at once.
        channel.sendToPlayer(server.join("no task"), Note(4))
        assertEquals(listOf("join listener", "client 4"), log)
    }

    @Test
    fun `two channels on one connection keep their own tasks`() {
        val first = channel("own-tasks-1", "own", task("a"))
        val second = channel("own-tasks-2", "own", task("b"))
        val player = server.join("own")
        first.sendToPlayer(player, Note(1))
        second.sendToPlayer(player, Note(2))
        // Finishing a frees only the first channel's Note; the second channel's task b still holds
        // Note 2.
        contexts.first().finishTask(ConfigurationTask.Key("a"))
        assertEquals(listOf("run a", "run b", "client 1"), log)
    }

    @Test
    fun `a task asks the client with configuration packets and finishes on the answer`() {
        lateinit var channel: NetworkChannel
        val ask = task("ask") {
            // Logs whether Question may be sent while the task runs.
            log += "server can send: ${channel.canSend(channel.getType(Question::class.java))}"
            channel.sendPacket(Question("name?"))
        }
        channel = NetworkChannel(class_2960("test", "ask"), 1) {
            registerConfigurationS2C<Question> { context, question ->
                with(context) {
                    // with(context) supplies the client's configuration context that these channel
                    // calls need.
                    log += "client got ${question.text}, can answer: ${channel.canSend(channel.getType(Reply::class.java))}"
                    channel.sendPacket(Reply("alice"))
                }
            }
            registerConfigurationC2S<Reply> { reply, _ ->
                log += "server got ${reply.text}"
                // Called on the server context the handler receives; it ends ask, the only task.
                finishTask(ConfigurationTask.Key("ask"))
            }
            registerConfigurationTask { _, _ -> ask }
        }
        server.join("ask")
        // The whole exchange finishes inside join, since each hop is delivered on the sending
        // thread.
        assertEquals(listOf("run ask", "server can send: true", "client got name?, can answer: true", "server got alice"), log)
    }

    @Test
    fun `either side's context disconnects with its message`() {
        lateinit var channel: NetworkChannel
        channel = NetworkChannel(class_2960("test", "leave"), 1) {
            // The client context disconnects with the Question's text as the reason.
            registerConfigurationS2C<Question> { context, question -> context.disconnect(class_2561.method_43470(question.text)) }
            registerConfigurationTask { _, profile ->
                when (profile.name) {
                    "kicked" -> task("kick") { disconnect(class_2561.method_43470("kicked by server")) }
                    "quitter" -> task("ask") { channel.sendPacket(Question("quit by client")) }
                    else -> null
                }
            }
        }
        assertEquals("kicked by server", server.join("kicked").field_13987.disconnectReason.toString())
        assertEquals("quit by client", server.join("quitter").field_13987.disconnectReason.toString())
    }

    @Test
    fun `the 300th action held back in configuration disconnects the player`() {
        // This task never finishes, so every play packet to this player is held.
        val channel = channel("flood", "flood", task("never finishes"))
        val listener = server.join("flood").field_13987
        // Notes 0 to 298 are 299 held actions, one under the limit.
        repeat(299) { channel.sendToPlayer(listener.field_14140, Note(it)) }
        assertTrue(listener.isOpen)
        channel.sendToPlayer(listener.field_14140, Note(299))
        // Note 299 is the 300th held action and closes the connection.
        assertFalse(listener.isOpen)
        assertEquals(
            "Too many deferred actions created in network configuration phase. Some mods are probably broken",
            listener.disconnectReason.toString(),
        )
    }
}
