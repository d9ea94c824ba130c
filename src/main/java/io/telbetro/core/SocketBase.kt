/*
 * Holds the connection state and granted permissions for socket types; subclasses change state
 * through onConnecting and onDisconnected, while callers read connectionState.
 */
package io.telbetro.core

import io.telbetro.b.socket.SocketClient

open class SocketBase {
    protected var state = ConnectState.DISCONNECTED
    val connectionState: ConnectState get() = state
    /**
     * The default cast works only if the instance is a SocketClient; IOSocket overrides it.
     */
    open fun asSocketClient(): SocketClient = this as SocketClient


    protected open fun onConnecting() {
        state = ConnectState.CONNECTING
    }

    protected open fun onDisconnected() {
        state = ConnectState.DISCONNECTED
    }

    /**
     * Permissions granted to this client
     */
    val permissions = mutableListOf<Permission>()

    fun addPermission(permission: Permission) {
        permissions.add(permission)
    }
}
