// Stand-in for Fabric API's events: listeners run phase by phase, in the order addPhaseOrdering sets.
package net.fabricmc.fabric.api.event

import net.minecraft.class_2960

/**
 * Unlike Fabric's Event, this one has no invoker(); callers read the ordered list from listeners()
 * instead.
 */
class Event<T> {
    private val phases = linkedMapOf<class_2960, MutableList<T>>(DEFAULT_PHASE to mutableListOf())
    private val orderings = mutableListOf<Pair<class_2960, class_2960>>()

    fun register(listener: T) = register(DEFAULT_PHASE, listener)

    fun register(phase: class_2960, listener: T) {
        phases.getOrPut(phase) { mutableListOf() }.add(listener)
    }

    fun addPhaseOrdering(first: class_2960, second: class_2960) {
        phases.getOrPut(first) { mutableListOf() }
        phases.getOrPut(second) { mutableListOf() }
        orderings.add(first to second)
    }

    /** Host: the listeners in the order they run. */
    fun listeners(): List<T> {
        val left = phases.keys.toMutableList()
        val ordered = mutableListOf<class_2960>()
        while (left.isNotEmpty()) {
            val next = left.firstOrNull { phase -> orderings.none { (first, second) -> second == phase && first in left } } ?: left.first()
            left.remove(next)
            ordered.add(next)
        }
        return ordered.flatMap { phases.getValue(it) }
    }

    companion object {
        @JvmField val DEFAULT_PHASE = class_2960("fabric", "default")
    }
}
