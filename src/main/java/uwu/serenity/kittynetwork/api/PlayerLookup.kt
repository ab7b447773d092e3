/*
 * Finds server players, either all of them or those tracking a position or a block entity. The
 * position and block-entity lookups all narrow down to the class_1923 overload.
 */
package uwu.serenity.kittynetwork.api

import net.minecraft.class_1923
import net.minecraft.class_2338
import net.minecraft.class_2586
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

public object PlayerLookup {
    public fun all(server: MinecraftServer): Collection<class_3222> {
        // If method_3760() returns null, the safe call gives an empty list instead of throwing.
        return server.method_3760()?.method_14571() ?: emptyList()
    }

    public fun tracking(level: class_3218, pos: class_1923): Collection<class_3222> {
        return level.method_14178().field_17254.method_17210(pos, false)
    }

    /**
     * Converts the class_2338 into a class_1923 and reuses the overload above.
     */
    public fun tracking(level: class_3218, pos: class_2338): Collection<class_3222> {
        return tracking(level, class_1923(pos))
    }

    public fun tracking(blockEntity: class_2586): Collection<class_3222> {
        // The check's message lambda is inline, so its return leaves tracking with an empty list
        // when method_11002() is false instead of throwing.
        check(blockEntity.method_11002()) { return emptyList() }
        // Throws IllegalStateException unless method_10997() is non-null and its field_9236 is
        // false. That guard is what makes the cast below hold.
        check(blockEntity.method_10997()?.field_9236 == false) { "Only supported on server worlds!" }

        val world = blockEntity.method_10997() as class_3218
        val pos = blockEntity.method_11016()
        return tracking(world, pos)
    }
}
