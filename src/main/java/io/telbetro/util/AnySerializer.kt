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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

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
     * Every primitive comes back as a typed value: 5 becomes a Long, true a Boolean, and the
     * string a stays "a"; null comes back as "null", as toElement stores it.
     */
    private fun fromElement(element: JsonElement): Any = when (element) {
        is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        is JsonObject -> element.mapValues { fromElement(it.value) }
        is JsonArray -> element.map { fromElement(it) }
    }
}
