package io.telbetro.b.socket

import io.telbetro.core.action.Action

/**
 * Stateless action; SocketClient dispatches one when the socket starts reconnecting.
 */
class ReconnectAction : Action
