/*
 * Empty marker event posted on the EventBus after the socket connects.
 */
package io.telbetro.b.socket

import io.telbetro.event.Event

class ConnectAction : Event
