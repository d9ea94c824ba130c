/*
 * A second RocketEmitter with nothing added, behaving exactly like PrimaryEmitter.
 */
package io.telbetro.core.emit

import io.telbetro.core.SocketBase

class SecondaryEmitter(socket: SocketBase) : RocketEmitter(socket)
