/*
 * Routes incoming pub/sub messages from the connection to per-channel listeners, and sends
 * subscribe, resubscribe and unsubscribe requests. Building an instance registers a message
 * listener with ConnectionManager. Each incoming object is parsed, acknowledged if it asks for it,
 * and handed to the listener stored for its channel. subscribe stores the listener only when the
 * server answers with success, so a later subscribe to the same channel replaces the earlier
 * listener. resubscribe replays the request for every stored channel, and unsubscribe drops the
 * entry only on success.
 */
package io.telbetro.pubsub.subscriber

import io.github.aakira.napier.Napier
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.core.ConnectConfig
import io.telbetro.core.ConnectionManager
import io.telbetro.core.MessageListener
import io.telbetro.core.Permission
import io.telbetro.core.RocketType
import io.telbetro.core.emit.RequestBuilder
import io.telbetro.core.emit.RequestBuilder.Response
import io.telbetro.core.emit.RequestBuilder.ResponseCallback
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class PubSubSubscriber {
    /**
     * Holds one listener per channel, and its keys are the channels that resubscribe replays.
     */
    private val listeners: MutableMap<String, SubscribeEventListener> = HashMap()

    init {
        initMessageListener()
    }

    private fun initMessageListener() {
        // Registered from init, so each new instance adds its own listener for RocketType.message.
        ConnectionManager.addMessageListener(RocketType.message, object : MessageListener {
            override fun onMessage(data: Any) {
                Napier.d { "PubSubSubscriber on message: $data" }
                // The cast throws ClassCastException if the payload is not a JsonObject.
                val jsonObject = data as JsonObject

                // Missing fields fall back to defaults: a timestamp of 0, no ack, and empty
                // channel, content and guid. An empty channel never matches a stored listener,
                // because subscribe rejects empty channels.
                val timestamp = jsonObject["t"]?.jsonPrimitive?.long ?: 0L
                val ack = jsonObject["a"]?.jsonPrimitive?.boolean ?: false
                val channel = jsonObject["n"]?.jsonPrimitive?.content ?: ""
                val content = jsonObject["c"]?.jsonPrimitive?.content ?: ""
                val publishGuid = jsonObject["i"]?.jsonPrimitive?.content ?: ""

                // The ack goes out before delivery, whether or not any listener is registered for
                // the channel.
                if (ack) {
                    sendAck(publishGuid)
                }

                val message = PubSubMessage(channel, content, timestamp)

                // Messages for channels with no stored listener are dropped without notice.
                listeners[channel]?.onMessage(message)
            }
        })
    }

    private fun sendAck(publishGuid: String) {
        Napier.d { "send ack message: $publishGuid" }
        // Echoes the message's publishGuid back so the server can match the ack to its publish.
        val data = mutableMapOf(
            "publishGuid" to publishGuid
        )
        ConnectionManager.sendAck(RocketType.ack, data)
    }

    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener) {
        // An empty channel fails locally with code 400, and no request is sent.
        if (channel.isEmpty()) {
            Napier.d { "channel is required" }
            subscribeEventListener.onFailed(GResult(400, "channel is required"))
            return
        }

        sendSubscribe(channel, object : ResponseCallback<Any>() {
            override fun onSuccess(data: Response<Any>) {
                Napier.d { "subscribe successfully" }

                // Only stored on success, so a message that arrives before this response finds no
                // listener.
                listeners[channel] = subscribeEventListener

                // A JsonObject payload is reduced to its "content" string, or "" if that key is
                // absent. Any other payload is passed through unchanged.
                subscribeEventListener.onSuccess(
                    GResult(
                        data.code,
                        if (data.data is JsonObject) (data.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else data.data
                    )
                )
            }

            override fun onError(error: Response<Any>) {
                Napier.d { "subscribe failed" }
                subscribeEventListener.onFailed(
                    GResult(
                        error.code,
                        if (error.data is JsonObject) (error.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else error.data
                    )
                )
            }
        })
    }

    private fun sendSubscribe(channel: String, callback: ResponseCallback<Any>) {
        val data = mutableMapOf<String, Any>("channel" to channel)

        // The single timeout is set from requestRetryInterval and the total timeout from
        // requestTimeout.
        val requestBuilder = RequestBuilder().setName("subscribe").setParams(data).setPermission(Permission.READ).setSingleTimeout(ConnectConfig.requestRetryInterval).setTotalTimeout(ConnectConfig.requestTimeout)

        ConnectionManager.emit(requestBuilder.setCallback(callback))
    }

    /**
     * Results are only logged, and a failed resubscribe leaves the channel in the map.
     */
    fun resubscribe() {
        listeners.forEach { (channel, _) ->
            sendSubscribe(channel, object : ResponseCallback<Any>() {
                override fun onSuccess(data: Response<Any>) {
                    Napier.d { "resubscribe successfully" }
                }

                override fun onError(error: Response<Any>) {
                    Napier.d { "resubscribe failed" }
                }
            })
        }
    }

    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        if (channel.isEmpty()) {
            Napier.d { "channel is required" }
            unsubscribeEventListener.onFailed(GResult(400, "channel is required"))
            return
        }

        val data = mutableMapOf<String, Any>("channel" to channel)
        val callback = object : ResponseCallback<Any>() {
            override fun onSuccess(data: Response<Any>) {
                Napier.d { "unsubscribe successfully" }

                // On failure the entry stays, so messages for the channel keep reaching the
                // listener.
                listeners.remove(channel)

                unsubscribeEventListener.onSuccess(
                    GResult(
                        data.code,
                        if (data.data is JsonObject) (data.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else data.data
                    )
                )
            }

            override fun onError(error: Response<Any>) {
                Napier.d { "unsubscribe failed" }
                unsubscribeEventListener.onFailed(
                    GResult(
                        error.code,
                        if (error.data is JsonObject) (error.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else error.data
                    )
                )
            }
        }

        // Builds the same request as sendSubscribe, but under the name "unsubscribe".
        ConnectionManager.emit(RequestBuilder().setName("unsubscribe").setParams(data).setPermission(Permission.READ).setSingleTimeout(ConnectConfig.requestRetryInterval).setTotalTimeout(ConnectConfig.requestTimeout).setCallback(callback))
    }
}
