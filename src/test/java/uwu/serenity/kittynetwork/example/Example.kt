/*
 * Runs one scripted session with a mod channel: a C2S echo, a counting S2C handler, and a
 * configuration task that asks the client a Question and finishes on its Answer. A player joins, a
 * packet sent during configuration waits for the task to end, each program argument is echoed, and
 * a broadcast to nearby players is counted.
 */
package uwu.serenity.kittynetwork.example

import kotlinx.serialization.Serializable
import net.minecraft.class_2338
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.PlayerLookup
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask

@Serializable data class ToServer(val text: String)
@Serializable data class ToClient(val text: String)
@Serializable data class Question(val text: String)
@Serializable data class Answer(val text: String)

/**
 * Plays the game, through the stand-ins in stubs/, and one mod that calls the library.
 */
fun main(args: Array<String>) {
    val server = MinecraftServer()
    val client = class_310.method_1551()
    var clientPackets = 0
    val ask = ConfigurationTask.Key("ask")

    // The mod's channel.
    lateinit var channel: NetworkChannel
    /**
     * lateinit lets the handlers refer to channel, which is assigned only after the builder
     * returns.
     */
    channel = NetworkChannel(class_2960("example", "net"), 1) {
        registerPlayC2S<ToServer> { packet, _, player ->
            println("server received from $player: ${packet.text}")
            channel.sendToPlayer(player, ToClient("echo ${packet.text}"))
        }
        registerPlayS2C<ToClient> {
            clientPackets++
            println("client received: ${it.text}")
        }
        registerConfigurationS2C<Question>(HandlerThread.MAIN) { context, question ->
            println("client asked: ${question.text}")
            with(context) { channel.sendPacket(Answer("ready")) }
        }
        registerConfigurationC2S<Answer> { answer, _ ->
            println("server got the answer: ${answer.text}")
            // Ends ask, the only task, releasing the welcome packet held for this player.
            finishTask(ask)
            println("configuration phase complete")
        }
        registerConfigurationTask { _, _ ->
            object : ConfigurationTask {
                override val key = ask
                override fun run(context: ConfigurationContext.Server) = with(context) {
                    println("task ${key.name}: asking the client")
                    channel.sendPacket(Question("are you ready?"))
                }
            }
        }
    }

    // The game: a player joins, and the packet sent during configuration waits for its end.
    val level = class_3218(server)
    val player = server.join("Steve", level, class_2338(0, 64, 0))
    channel.sendToPlayer(player, ToClient("welcome, sent during configuration"))
    /**
     * Runs queued client work, beginning with the MAIN Question handler, whose Answer leads to the
     * task finishing.
     */
    client.runTasks()

    for (arg in args) channel.sendToServer(ToServer(arg))
    /**
     * Runs the queued ToServer handlers, which echo; the next client.runTasks delivers the echoes.
     */
    server.runTasks()
    client.runTasks()

    /**
     * Steve at (0, 64, 0) shares chunk (0, 0) with this position, so he is in the list.
     */
    val tracking = PlayerLookup.tracking(level, class_2338(8, 64, 8))
    println("players tracking (8, 64, 8): $tracking")
    /**
     * Reset so the count covers only the broadcast.
     */
    clientPackets = 0
    channel.broadcast(tracking, ToClient("nearby"))
    client.runTasks()
    println("client received $clientPackets packet(s) from the broadcast")
}
