package uwu.serenity.kittynetwork

/**
 * Marks declarations that are internal to the library; caller mods should not use them.
 */
@MustBeDocumented
annotation class InternalApi
