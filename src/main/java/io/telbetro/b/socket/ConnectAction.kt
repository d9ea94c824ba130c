package io.telbetro.b.socket

import io.telbetro.core.action.Action

/**
 * Stateless action; SocketClient dispatches one on every socket connect event.
 */
class ConnectAction : Action
