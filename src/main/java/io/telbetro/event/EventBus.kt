/*
 * Routes posted events to listeners registered under the event's exact runtime class, so listeners
 * registered for a supertype do not receive subclass events.
 */
package io.telbetro.event

import io.telbetro.snapshot.SnapshotList
import kotlin.reflect.KClass

object EventBus {
    private val listeners: MutableMap<KClass<out Event>, SnapshotList<EventListener<out Event>>> = HashMap()

    fun <T : Event> subscribe(listener: EventListener<T>) {
        listeners.getOrPut(listener.clazz) { SnapshotList() }.insert(listener)
    }

    fun <T : Event> unsubscribe(listener: EventListener<T>) {
        // Removing a listener that was never registered still creates an empty list for its class.
        listeners.getOrPut(listener.clazz) { SnapshotList() }.remove(listener)
    }

    fun <T : Event> post(event: T) {
        listeners[event::class]?.forEach {
            @Suppress("UNCHECKED_CAST")
            (it as EventListener<T>).onEvent(event)
        }
    }
}
