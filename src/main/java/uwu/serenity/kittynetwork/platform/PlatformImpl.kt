/*
 * Passes both strings unchanged, in the given order, to the class_2960 constructor.
 */
package uwu.serenity.kittynetwork.platform

import net.minecraft.class_2960

@PublishedApi
internal class PlatformImpl : Platform {
    override fun createResourceLocation(id: String, path: String): class_2960 = class_2960(id, path)
}
