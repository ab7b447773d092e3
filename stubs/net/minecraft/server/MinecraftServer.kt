// Stand-in for Minecraft's server: its tasks run at the host's tick, and join() connects a player.
package net.minecraft.server

import java.util.UUID
import com.mojang.authlib.GameProfile
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_1255
import net.minecraft.class_2338
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3324

open class MinecraftServer : class_1255() {
    private val playerList = class_3324()

    fun method_3760(): class_3324 = playerList

    /**
     * Host: connects a player and the client to each other, firing INIT when the connection is made
     * and JOIN when it is ready.
     */
    fun join(name: String, level: class_3218? = null, pos: class_2338 = class_2338(0, 0, 0)): class_3222 {
        // The UUID hashes the bare name, unlike Minecraft's offline mode, which hashes
        // "OfflinePlayer:" plus the name.
        val player = class_3222(this, GameProfile(UUID.nameUUIDFromBytes(name.toByteArray()), name), level, pos)
        val listener = player.field_13987
        ServerPlayConnectionEvents.INIT.listeners().forEach { it.onPlayInit(listener, this) }
        playerList.players.add(player)
        class_310.method_1551().connection = listener.client
        val sender = ServerPlayNetworking.getSender(listener)
        ServerPlayConnectionEvents.JOIN.listeners().forEach { it.onPlayReady(listener, sender, this) }
        return player
    }
}
