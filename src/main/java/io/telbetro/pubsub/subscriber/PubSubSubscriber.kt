package io.telbetro.pubsub.subscriber

import io.github.aakira.napier.Napier
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.core.ClientSession
import io.telbetro.core.EventListener
import io.telbetro.core.EventType
import io.telbetro.core.Permission
import io.telbetro.core.SocketClient
import io.telbetro.core.request.RequestBuilder
import io.telbetro.core.request.RequestBuilder.Response
import io.telbetro.core.request.RequestBuilder.ResponseCallback
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Keeps at most one listener per channel and resends the subscribe for every key on reconnect. A
 * channel is added only after the server confirms the subscribe and removed only after it confirms
 * the unsubscribe.
 */
class PubSubSubscriber {
    private val listeners: MutableMap<String, SubscribeEventListener> = HashMap()

    /**
     * Registers the socket message handler once per instance. Each new instance adds another
     * handler, so every incoming message would be acked and dispatched once per instance.
     */
    init {
        initMessageListener()
    }

    private fun initMessageListener() {
        SocketClient.on(EventType.message, object : EventListener {
            override fun onEvent(data: Any) {
                Napier.c { "PubSubSubscriber on message: $data" }
                val jsonObject = data as JsonObject

                // Missing fields fall back to 0, false or "", so a message without a channel is
                // looked up under "" and reaches no listener, since empty channels are rejected on
                // subscribe.
                val timestamp = jsonObject["t"]?.jsonPrimitive?.long ?: 0L
                val ack = jsonObject["a"]?.jsonPrimitive?.boolean ?: false
                val channel = jsonObject["n"]?.jsonPrimitive?.content ?: ""
                val content = jsonObject["c"]?.jsonPrimitive?.content ?: ""
                val publishGuid = jsonObject["i"]?.jsonPrimitive?.content ?: ""

                // The ack is sent before dispatch and whether or not a listener exists for the
                // channel, so a throwing listener does not stop the ack.
                if (ack) {
                    sendAck(publishGuid)
                }

                val message = PubSubMessage(channel, content, timestamp)

                listeners[channel]?.onMessage(message)
            }
        })
    }

    private fun sendAck(publishGuid: String) {
        Napier.c { "send ack message: $publishGuid" }
        val data = mutableMapOf(
            "publishGuid" to publishGuid
        )
        SocketClient.emit(EventType.ack, data)
    }

    fun subscribe(channel: String, subscribeEventListener: SubscribeEventListener) {
        if (channel.isEmpty()) {
            Napier.c { "channel is required" }
            subscribeEventListener.onFailed(GResult(400, "channel is required"))
            return
        }

        sendSubscribe(channel, object : ResponseCallback<Any>() {
            override fun onSuccess(data: Response<Any>) {
                Napier.c { "subscribe successfully" }

                // Registers only after the server confirms. A second subscribe to the same channel
                // replaces the earlier listener, which then stops getting messages.
                listeners[channel] = subscribeEventListener

                subscribeEventListener.onSuccess(
                    GResult(
                        data.code,
                        if (data.data is JsonObject) (data.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else data.data
                    )
                )
            }

            override fun onFailed(error: Response<Any>) {
                Napier.c { "subscribe failed" }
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
        val data = mutableMapOf("channel" to channel)

        val requestBuilder = RequestBuilder().event("subscribe").params(data).permission(Permission.READ).identity(ClientSession.identity()).metadata(ClientSession.metadata())

        SocketClient.send(requestBuilder.callback(callback))
    }

    /**
     * Resends a subscribe for each known channel with no user callbacks. A failure is only logged
     * and the channel stays in the map.
     */
    fun resubscribe() {
        listeners.forEach { (channel, _) ->
            sendSubscribe(channel, object : ResponseCallback<Any>() {
                override fun onSuccess(data: Response<Any>) {
                    Napier.c { "resubscribe successfully" }
                }

                override fun onFailed(error: Response<Any>) {
                    Napier.c { "resubscribe failed" }
                }
            })
        }
    }

    fun unsubscribe(channel: String, unsubscribeEventListener: TelbeTroEventListener) {
        if (channel.isEmpty()) {
            Napier.c { "channel is required" }
            unsubscribeEventListener.onFailed(GResult(400, "channel is required"))
            return
        }

        val data = mutableMapOf("channel" to channel)
        val callback = object : ResponseCallback<Any>() {
            override fun onSuccess(data: Response<Any>) {
                Napier.c { "unsubscribe successfully" }

                // Dropped only on server success. After a failed unsubscribe, messages keep being
                // delivered and the channel is resent on resubscribe.
                listeners.remove(channel)

                unsubscribeEventListener.onSuccess(
                    GResult(
                        data.code,
                        if (data.data is JsonObject) (data.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else data.data
                    )
                )
            }

            override fun onFailed(error: Response<Any>) {
                Napier.c { "unsubscribe failed" }
                unsubscribeEventListener.onFailed(
                    GResult(
                        error.code,
                        if (error.data is JsonObject) (error.data as JsonObject)["content"]?.jsonPrimitive?.content ?: "" else error.data
                    )
                )
            }
        }

        SocketClient.send(RequestBuilder().event("unsubscribe").params(data).permission(Permission.READ).identity(ClientSession.identity()).metadata(ClientSession.metadata()).callback(callback))
    }
}
