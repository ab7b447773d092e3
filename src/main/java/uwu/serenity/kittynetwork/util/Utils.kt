/*
 * Small internal helpers: property-delegate factories, ThreadLocal delegation, a blank-string
 * fallback and the text shown when protocol versions disagree.
 */
package uwu.serenity.kittynetwork.util

import kotlin.reflect.KProperty
import net.minecraft.class_2561

internal fun <V> constant(constantValue: V?) = ConstantProperty(constantValue)

internal fun <I, V> mapBacked(defaultValue: V?): MapBackedProperty<I, V?> = MapBackedProperty.Defaulted(defaultValue)
internal fun <I, V> mapBacked(initializer: (I) -> V?): MapBackedProperty<I, V?> = MapBackedProperty.Initialized(initializer)

internal operator fun <T : Any> ThreadLocal<T?>.getValue(thisRef: Any?, property: KProperty<*>) = get()
/**
 * Assigning null removes this thread's entry instead of storing null; any other value is set.
 */
internal operator fun <T : Any> ThreadLocal<T?>.setValue(thisRef: Any?, property: KProperty<*>, value: T?) =
	value?.let(this::set) ?: remove()

/**
 * Null, empty or whitespace-only strings yield default(), which runs only in those cases.
 */
internal inline fun String?.ifBlankOrNull(default: () -> String) = this?.ifBlank(default) ?: default()

internal fun protocolVersionMissed(expected: Int, actual: Int): class_2561 = class_2561.method_43470(
	""" 
        Received packet with incorrect protocol version $actual (expecting: $expected)
        This can be caused by mismatched mods
    """.trimIndent()
)
