/*
 * Property delegates: ConstantProperty returns its constructor value on every read, and
 * MapBackedProperty keeps one value per owner, computing it on the first read.
 */
package uwu.serenity.kittynetwork.util

import java.util.Collections
import java.util.WeakHashMap
import kotlin.reflect.KProperty

internal class ConstantProperty<V>(private val value: V) {

    operator fun getValue(thisRef: Any?, property: KProperty<*>): V = value
}

/**
 * Keeps one value per owner; an owner that was never set reads its starting value.
 */
internal sealed class MapBackedProperty<I, V> {

    /**
     * Weak keys let entries go with their owners; WeakHashMap matches keys by equals, so equal
     * owners share one value.
     */
    private val values: MutableMap<I, V> = Collections.synchronizedMap(WeakHashMap())

    protected abstract fun initial(owner: I): V

    /**
     * getOrPut also recomputes when the stored value is null.
     */
    operator fun getValue(thisRef: I, property: KProperty<*>): V = values.getOrPut(thisRef) { initial(thisRef) }

    operator fun setValue(thisRef: I, property: KProperty<*>, value: V) {
        values[thisRef] = value
    }

    class Defaulted<I, V>(private val defaultValue: V) : MapBackedProperty<I, V>() {
        override fun initial(owner: I): V = defaultValue
    }

    class Initialized<I, V>(private val initializer: (I) -> V) : MapBackedProperty<I, V>() {
        override fun initial(owner: I): V = initializer(owner)
    }
}
