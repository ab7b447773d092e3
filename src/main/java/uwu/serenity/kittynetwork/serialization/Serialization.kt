/*
 * Frames a CBOR value in a packet buffer as a four-byte length and then the bytes; both sides need
 * the same serializers module.
 */
package uwu.serenity.kittynetwork.serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.modules.SerializersModule
import net.minecraft.class_2540

/**
 * Writes [value] as CBOR, prefixed with its length in bytes.
 */
@OptIn(ExperimentalSerializationApi::class)
fun <T> class_2540.writeSerializable(serializer: SerializationStrategy<T>, value: T, module: SerializersModule) {
    val bytes = Cbor { serializersModule = module }.encodeToByteArray(serializer, value)
    // The length lets the reader stop exactly where this value ends.
    writeInt(bytes.size)
    writeBytes(bytes)
}

/**
 * Reads back what [writeSerializable] wrote.
 */
@OptIn(ExperimentalSerializationApi::class)
fun <T> class_2540.readSerializable(deserializer: DeserializationStrategy<T>, module: SerializersModule): T {
    // A negative length makes ByteArray throw, and a length past the readable bytes makes
    // readBytes throw.
    val bytes = ByteArray(readInt())
    readBytes(bytes)
    return Cbor { serializersModule = module }.decodeFromByteArray(deserializer, bytes)
}
