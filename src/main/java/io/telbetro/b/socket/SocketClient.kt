/*
 * Drives one `EngineSocket` against the connection state kept by `SocketBase`, and publishes state
 * changes on the EventBus as action events. `connect` must run before `on`, `emit`, `emitWithAck`
 * or `onDisconnected`, because reading the lateinit `socket` before that throws.
 */
package io.telbetro.b.socket

import io.github.aakira.napier.Napier
import io.telbetro.core.ConnectState
import io.telbetro.core.SocketBase
import io.telbetro.event.EventBus
import kotlinx.serialization.json.JsonObject

class SocketClient : SocketBase() {
    private lateinit var socket: EngineSocket

    fun connect(url: String) {
        // Each call builds a new `EngineSocket` and stores it in the field.
        socket = EngineSocket(url)
        // Handlers are bound before `open` so the connect event cannot fire unobserved.
        bindSocketEvents()
        onConnecting()
        socket.open()
    }

    public override fun onDisconnected() {
        // The base state is updated first, then the underlying socket is closed.
        super.onDisconnected()
        socket.close()
    }

    // Mirrors socket connection changes into the connection status and dispatches the matching action.
    private fun bindSocketEvents() {
        socket.on(SocketEvent.CONNECT) {
            Napier.d("EVENT_CONNECT")
            state = ConnectState.CONNECTED
            EventBus.post(ConnectAction())
        }
        socket.on(SocketEvent.RECONNECTING) {
            Napier.d("EVENT_RECONNECTING")
            // A reconnecting socket counts as `DISCONNECTED` until `CONNECT` fires again.
            state = ConnectState.DISCONNECTED
            EventBus.post(ReconnectAction())
        }
    }

    fun on(eventName: String, listener: (JsonObject) -> Unit) {
        socket.on(eventName, listener)
    }

    fun emit(eventName: String, data: Map<String, Any>) {
        socket.emit(eventName, data)
    }

    fun emitWithAck(eventName: String, data: Map<String, Any>, listener: (JsonObject) -> Unit) {
        socket.emitWithAck(eventName, data) {
            // Logs the ack payload before handing it to the caller.
            Napier.d { "emit 返回 ack $it" }
            listener(it)
        }
    }
}
