/*
 * Wraps a Socket.IO client that is limited to the websocket transport and uses an SSL-backed
 * socket factory. It also turns callback arguments into Kotlin values. Listeners added through
 * `on` receive either the raw argument list or a `JsonObject` built from the first argument.
 * `emitWithAck` passes the server's acknowledgement through the same conversion. `SocketClient`
 * registers its handlers before calling `open`, so the early connect event is caught.
 */
package io.telbetro.b.socket

import io.github.aakira.napier.Napier
import io.telbetro.connection.ssl.SslSocketClient
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

class EngineSocket(url: String) {
    /**
     * Assigned once in `init`, so every method acts on the same client.
     */
    private var engine: Socket

    init {
        val options = IO.Options().apply {
            // Only the websocket transport is allowed, so HTTP long-polling is never used.
            transports = arrayOf("websocket")
            webSocketFactory = SslSocketClient.client()
        }
        engine = IO.socket(url, options)
        Napier.d { "jvm 初始化" }
    }

    fun open() {
        engine.connect()
    }

    fun close() {
        engine.disconnect()
    }

    fun on(event: SocketEvent, listener: (List<*>) -> Unit) {
        // `toString` gives the wire name; for example, `SocketEvent.CONNECT` registers
        // `"connect"`.
        engine.on(event.toString()) { args ->
            deliverList(listener, args)
        }
    }

    fun on(event: String, listener: (JsonObject) -> Unit) {
        engine.on(event) { args ->
            deliverMessage(listener, this, args)
        }
    }

    fun emit(event: String, data: Map<String, *>) {
        // The map is converted to an org.json `JSONObject`, which the Socket.IO client can
        // serialise.
        engine.emit(event, JSONObject(data))
    }

    fun emitWithAck(event: String, data: Map<String, *>, ack: (JsonObject) -> Unit) {
        // The payload is wrapped in an array because this `emit` overload takes its arguments as
        // an array, followed by the ack callback.
        engine.emit(event, arrayOf(JSONObject(data))) { args ->
            deliverAck(ack, this, args)
        }
    }

    // Turns the first payload argument into a JsonObject; an empty or unknown payload yields an empty object.
    private fun toMessage(args: Array<Any?>): JsonObject {
        if (args.isEmpty()) {
            return JsonObject(emptyMap())
        }

        val first = args[0]
        return when (first) {
            is JSONObject -> {
                Napier.d { "is JSONObject......" }
                // The org.json object is round-tripped through its string form into a kotlinx
                // `JsonObject`.
                Json.parseToJsonElement(first.toString()).jsonObject
            }
            is String -> {
                Napier.d { "is string......" }
                // The string must hold a JSON object; otherwise decoding throws inside the socket
                // callback.
                Json.decodeFromString<JsonObject>(first)
            }
            else -> JsonObject(emptyMap())
        }

    }

    private fun deliverList(listener: (List<*>) -> Unit, args: Array<Any?>) {
        listener(args.toList())
    }

    private fun deliverMessage(listener: (JsonObject) -> Unit, owner: EngineSocket, args: Array<Any?>) {
        listener(owner.toMessage(args))
    }

    private fun deliverAck(ack: (JsonObject) -> Unit, owner: EngineSocket, args: Array<Any?>) {
        Napier.d { "jvm emit 返回 ack" }
        ack(owner.toMessage(args))
    }
}
