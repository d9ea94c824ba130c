/*
 * Supplies the fixed error text for a missing unsubscribe listener.
 */
package io.telbetro.pubsub.subscriber

internal class UnsubscribeListenerRequiredMessage : () -> String {
    override fun invoke(): String {
        return "unsubscribeEventListener is required"
    }
}
