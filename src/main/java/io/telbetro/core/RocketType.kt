/*
 * Socket event names; each constant's name is used as the event string.
 */
package io.telbetro.core

enum class RocketType {
    authorize,
    publish,
    subscribe,
    unsubscribe,
    message,
    ack,
    disconnect
}
