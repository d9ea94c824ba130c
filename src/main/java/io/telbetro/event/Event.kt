/*
 * Marker interface for types that EventBus can route to listeners.
 */
package io.telbetro.event

interface Event {
}
