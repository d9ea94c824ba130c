/*
 * A RocketEmitter with nothing added; ConnectionManager wraps the socket in one.
 */
package io.telbetro.core.emit

import io.telbetro.core.SocketBase

class PrimaryEmitter(socket: SocketBase) : RocketEmitter(socket)
