/*
 * Checks PlayerLookup: all lists the players still connected, and tracking lists players whose
 * chunk lies within view distance in the same server level, found by block, chunk or block entity.
 */
package uwu.serenity.kittynetwork

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.Serializable
import net.minecraft.class_1923
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_2586
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.HandlerThread
import uwu.serenity.kittynetwork.api.NetworkChannel
import uwu.serenity.kittynetwork.api.PlayerLookup

class PlayerLookupTest {
    @Serializable data class Note(val n: Int)

    private val server = MinecraftServer()
    private val level = class_3218(server)

    @Test
    fun `broadcast to all reaches every connected player, and to none sends nothing`() {
        val received = mutableListOf<Note>()
        val channel = NetworkChannel(class_2960("test", "lookup-all"), 1) {
            registerPlayS2C<Note>(HandlerThread.NETWORK) { received += it }
        }
        val players = listOf(server.join("one"), server.join("two"), server.join("three"))
        /**
         * Disconnecting three takes it off the player list, so all returns two and the broadcast
         * reaches two.
         */
        players[2].field_13987.method_14367(class_2561.method_43470("left"))
        assertEquals(players.take(2), PlayerLookup.all(server))
        channel.broadcast(PlayerLookup.all(server), Note(1))
        channel.broadcast(emptyList(), Note(2))
        assertEquals(listOf(Note(1), Note(1)), received)
    }

    @Test
    fun `tracking finds the players near a chunk in that level`() {
        val near = server.join("near", level, class_2338(100, 64, -40))
        server.join("far", level, class_2338(1000, 64, 0))
        server.join("elsewhere", class_3218(server), class_2338(0, 64, 0))
        // View distance here is 10 chunks by the larger axis gap: near sits in chunk (6, -3), six
        // from (0, 0); far is 62 away; elsewhere is in another level.
        assertEquals(listOf(near), PlayerLookup.tracking(level, class_2338(0, 0, 0)))
        // Chunk (-4, 2) is max(10, 5) = 10 from near, still within range.
        assertEquals(listOf(near), PlayerLookup.tracking(level, class_1923(-4, 2)))
    }

    @Test
    fun `tracking a block entity needs a server level`() {
        val player = server.join("watcher", level, class_2338(0, 64, 0))
        assertEquals(listOf(player), PlayerLookup.tracking(class_2586(level, class_2338(5, 64, 5))))
        // A block entity with no level tracks nobody.
        assertTrue(PlayerLookup.tracking(class_2586(null, class_2338(5, 64, 5))).isEmpty())
        // A level with field_9236 true, a client level, is rejected.
        val error = assertFailsWith<IllegalStateException> { PlayerLookup.tracking(class_2586(class_1937(true), class_2338(5, 64, 5))) }
        assertEquals("Only supported on server worlds!", error.message)
    }
}
