/*
 * Supplies the fixed error text for a missing subscribe listener.
 */
package io.telbetro.pubsub.subscriber

internal class SubscribeListenerRequiredMessage : () -> String {
    override fun invoke(): String {
        return "subscribeEventListener is required"
    }
}
