/*
 * Immutable holder for one received message's channel, content and time.
 */
package io.telbetro.pubsub

class PubSubMessage(
    val channel: String,
    val content: String,
    val time: Long
)
