/*
 * Routes pub/sub calls. Publishing goes straight to Publisher, while subscribe and unsubscribe
 * share one lazily created PubSubSubscriber kept in the client field. That subscriber is created
 * only while ConnectionManager reports a connection. It is cleared on every disconnect event and,
 * if it still exists, asked to resubscribe on a connect event.
 */
package io.telbetro.pubsub

import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.core.ConnectionManager
import io.telbetro.core.IOSocket
import io.telbetro.pubsub.publish.Publisher
import io.telbetro.pubsub.subscriber.PubSubSubscriber
import io.telbetro.event.EventBus
import io.telbetro.event.EventListener

internal object PubSubRouter {

    /**
     * Null until a subscribe or unsubscribe runs while connected, and null again after each
     * disconnect.
     */
    private var client: PubSubSubscriber? = null

    /**
     * Runs once, on first access to this object, so the listeners are registered a single time.
     */
    init {
        // Resubscribe after a connect, drop the subscriber on disconnect
        EventBus.subscribe(EventListener(IOSocket.ConnectedEvent::class) { onConnectEvent(it) })
        EventBus.subscribe(EventListener(IOSocket.DisconnectEvent::class) { onDisconnectEvent(it) })
    }

    fun publish(options: PublishOptions, publishEventListener: TelbeTroEventListener) {
        Publisher.publish(options, publishEventListener)
    }

    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener) {
        if (ensureConnected(subscribeEventListener)) {
            // The !! is safe to reach because ensureConnected returns true only after client is
            // set.
            client!!.subscribe(channel, subscribeEventListener)
        }
    }

    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        if (ensureConnected(unsubscribeEventListener)) {
            client!!.unsubscribe(channel, unsubscribeEventListener)
        }
    }

    private fun onConnectEvent(event: IOSocket.ConnectedEvent) {
        client?.resubscribe()
    }

    private fun onDisconnectEvent(event: IOSocket.DisconnectEvent) {
        client = null
    }

    /**
     * Returns true if a subscriber exists or could be created now; otherwise reports 409 to the
     * listener and returns false, so the caller does nothing.
     */
    private fun ensureConnected(listener: TelbeTroEventListener):Boolean{
        if (client == null){
            if (ConnectionManager.isConnected()) {
                client = PubSubSubscriber()
            } else {
                listener.onFailed(GResult(409, "Please connect TelbeTro first."))
            }
        }
        return client != null
    }
}
