/*
 * Empty marker event posted while the socket is reconnecting.
 */
package io.telbetro.b.socket

import io.telbetro.event.Event

class ReconnectAction : Event
