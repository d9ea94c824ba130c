/*
 * Socket.IO lifecycle events; `toString` yields the lowercase wire name, for example
 * `RECONNECT_ATTEMPT` becomes `"reconnect_attempt"`.
 */
package io.telbetro.b.socket

enum class SocketEvent {
    CONNECT,
    DISCONNECT,
    RECONNECT,
    RECONNECT_ATTEMPT,
    RECONNECTING;

    override fun toString(): String = when (this) {
        CONNECT -> "connect"
        DISCONNECT -> "disconnect"
        RECONNECT -> "reconnect"
        RECONNECT_ATTEMPT -> "reconnect_attempt"
        RECONNECTING -> "reconnecting"
    }
}
