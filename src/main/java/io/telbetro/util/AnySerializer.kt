package io.telbetro.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Converts arbitrary maps, lists and primitive values to and from JSON elements
internal object AnySerializer: KSerializer<Any>{
    /**
     * The descriptor is only a name; encoding and decoding work solely with Json encoders and
     * decoders.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun serialize(encoder: Encoder, value: Any) {
        (encoder as JsonEncoder).encodeJsonElement(toElement(value))
    }

    /**
     * Map keys become strings, and null or any other type is stored as its toString text, so null
     * becomes "null".
     */
    private fun toElement(value: Any?): JsonElement = when (value) {
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toElement(it.value) })
        is List<*> -> JsonArray(value.map { toElement(it) })
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Works only with a JsonDecoder; any other decoder fails on the cast.
     */
    override fun deserialize(decoder: Decoder): Any {
        return fromElement((decoder as JsonDecoder).decodeJsonElement())
    }

    /**
     * Every primitive comes back as its JSON text, not a typed value: 5 becomes "5", and the
     * string a keeps its quotes as "\"a\"".
     */
    private fun fromElement(element: JsonElement): Any = when (element) {
        is JsonPrimitive -> element.toString()
        is JsonObject -> element.mapValues { fromElement(it.value) }
        is JsonArray -> element.map { fromElement(it) }
    }
}
