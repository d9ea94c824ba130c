package io.telbetro.b.socket

import io.a.a.a.d
import io.telbetro.connection.BaseConnection
import io.telbetro.connection.ConnectionStatus
import io.telbetro.core.action.ActionDispatcher
import kotlinx.serialization.json.JsonObject

/**
 * Call connect before on, emit, emitWithAck or disconnect; the socket is not set until then.
 */
class SocketClient : BaseConnection() {
    private lateinit var socket: EngineSocket

    fun connect(url: String) {
        // Each connect builds a new socket, and listeners added to the old one are not carried
        // over.
        socket = EngineSocket(url)
        // Handlers are bound before open so an early connect event is not missed.
        bindSocketEvents()
        beforeConnect()
        socket.open()
    }

    override fun disconnect() {
        // The base status is updated before the socket is closed.
        super.disconnect()
        socket.close()
    }

    // Mirrors socket connection changes into the connection status and dispatches the matching action.
    private fun bindSocketEvents() {
        socket.on(SocketEvent.CONNECT) {
            d.c("EVENT_CONNECT")
            updateStatus(ConnectionStatus.CONNECTED)
            ActionDispatcher.dispatch(ConnectAction())
        }
        // While reconnecting, the status reads DISCONNECTED until the next connect event sets
        // CONNECTED.
        socket.on(SocketEvent.RECONNECTING) {
            d.c("EVENT_RECONNECTING")
            updateStatus(ConnectionStatus.DISCONNECTED)
            ActionDispatcher.dispatch(ReconnectAction())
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
            d.c { "emit 返回 ack $it" }
            listener(it)
        }
    }
}
