package io.telbetro.b.socket

import io.telbetro.core.action.Action

/**
 * Stateless action carrying no data about the disconnect.
 */
class DisconnectAction : Action
