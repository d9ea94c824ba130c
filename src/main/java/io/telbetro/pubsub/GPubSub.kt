/*
 * Static facade that forwards publish, subscribe and unsubscribe calls unchanged to PubSubRouter.
 * The @JvmStatic markers let Java callers invoke them as static methods on GPubSub.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

object GPubSub {

    @JvmStatic
    fun publish(options: PublishOptions, publishEventListener: TelbeTroEventListener) {
        PubSubRouter.publish(options, publishEventListener)
    }

    @JvmStatic
    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener) {
        PubSubRouter.subscribe(channel, subscribeEventListener)
    }

    @JvmStatic
    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        PubSubRouter.unsubscribe(channel, unsubscribeEventListener)
    }
}
