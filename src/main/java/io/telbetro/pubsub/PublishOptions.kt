/*
 * Publish parameters; a null qos means no "q" value is sent.
 */
package io.telbetro.pubsub

class PublishOptions(val channel: String, var message: String, var qos: Int?) {

    constructor(channel: String, message: String) : this(channel, message, null)
}
