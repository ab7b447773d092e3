package uwu.serenity.kittynetwork.api

/**
 * Where a packet handler runs: on the client's or server's main thread at its next tick, or at once
 * on the network thread that received the packet.
 */
public enum class HandlerThread {
    MAIN,
    /**
     * Runs inside the receive call, ahead of MAIN work already queued.
     */
    NETWORK,
}
