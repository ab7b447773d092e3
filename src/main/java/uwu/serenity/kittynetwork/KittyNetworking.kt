/*
 * Holds the mod id constant and builds class_2960 values from it plus a given path.
 */
package uwu.serenity.kittynetwork

import net.minecraft.class_2960

import uwu.serenity.kittynetwork.platform.createResourceLocation

@InternalApi
public const val MODID: String = "kittynetworking"

@InternalApi
public fun modLoc(path: String): class_2960 = createResourceLocation(MODID, path)
