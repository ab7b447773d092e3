package uwu.serenity.kittynetwork.platform.internal

import uwu.serenity.kittynetwork.InternalApi

/**
 * Creates the platform's implementation of [T], the class named like it with "Impl" appended.
 */
@InternalApi
internal inline fun <reified T : Any> loadPlatform(): T =
    Class.forName(T::class.java.name + "Impl").getDeclaredConstructor().newInstance() as T
