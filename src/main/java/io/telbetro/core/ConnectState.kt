/*
 * Lists the connection lifecycle states; isConnected covers CONNECTED, RECONNECTED and
 * EXPIRED_RECONNECTED, isConnecting covers CONNECTING and RECONNECTING, and DISCONNECTED and
 * CONNECT_FAILED match neither.
 */
package io.telbetro.core

enum class ConnectState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED,
    EXPIRED_RECONNECTED,
    CONNECT_FAILED;

    companion object {
        private val connectedStates = setOf(CONNECTED, RECONNECTED, EXPIRED_RECONNECTED)
        private val connectingStates = setOf(CONNECTING, RECONNECTING)
    }

    fun isConnected(): Boolean = this in connectedStates

    fun isConnecting(): Boolean = this in connectingStates
}
