/*
 * Listener base that adds an empty onMessage hook to override for incoming messages.
 */
package io.telbetro.pubsub

import io.telbetro.TelbeTroEventListener

open class SubscribeEventListener : TelbeTroEventListener() {

    open fun onMessage(message: PubSubMessage) {}

}
