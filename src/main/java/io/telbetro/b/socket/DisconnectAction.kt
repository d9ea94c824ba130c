/*
 * Empty marker event type for disconnect notifications on the EventBus.
 */
package io.telbetro.b.socket

import io.telbetro.event.Event

class DisconnectAction : Event
