/*
 * Wraps creation of class_2960 values behind the Platform contract, whose Impl companion forwards
 * to the implementation from loadPlatform. The top-level createResourceLocation lets public inline
 * code reach it.
 */
package uwu.serenity.kittynetwork.platform

import net.minecraft.class_2960
import uwu.serenity.kittynetwork.InternalApi
import uwu.serenity.kittynetwork.platform.internal.loadPlatform

/**
 * Delegates to the platform's [Platform] implementation loaded using [loadPlatform]
 */
@InternalApi
interface Platform {
    fun createResourceLocation(id: String, path: String): class_2960

    companion object Impl : Platform by loadPlatform()
}

@PublishedApi
internal fun createResourceLocation(id: String, path: String): class_2960 =
    Platform.createResourceLocation(id, path)
