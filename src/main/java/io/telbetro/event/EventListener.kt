/*
 * Binds a handler function to the event class that EventBus uses as its key.
 */
package io.telbetro.event

import kotlin.reflect.KClass

class EventListener<T : Event>(
    val clazz: KClass<T>,
    val function: (T) -> Unit
) {
    fun onEvent(event: T) {
        function(event)
    }
}
