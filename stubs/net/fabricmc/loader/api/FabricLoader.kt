// Stand-in for Fabric Loader.
package net.fabricmc.loader.api

import net.fabricmc.api.EnvType

class FabricLoader private constructor() {
    /** CLIENT, a client with its integrated server, unless the host sets SERVER. */
    var environmentType: EnvType = EnvType.CLIENT

    companion object {
        private val instance = FabricLoader()
        @JvmStatic fun getInstance(): FabricLoader = instance
    }
}
