package io.telbetro.pubsub.publish

import io.a.a.a.d
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.core.Connection
import io.telbetro.core.Permission
import io.telbetro.core.Timeouts
import io.telbetro.core.request.RequestBuilder
import io.telbetro.pubsub.PublishOptions
import kotlin.random.Random
import kotlinx.c.e.ai
import kotlinx.c.e.g
import kotlinx.d.a
import kotlinx.d.l

internal object Publisher {

    fun publish(options: PublishOptions, publishEventListener: TelbeTroEventListener) {
        val channel = options.channel
        val message = options.message
        val qos = options.qos
        val requestParams = mutableMapOf<String, Any?>()
        // Whitespace-only channels are rejected the same as empty ones, before any request is
        // built.
        if (channel.trim().isEmpty()) {
            d.c { "channel is required" }
            publishEventListener.onFailed(GResult(400, "channel is required"))
            return
        }
        // Message is checked after channel, so a request with both blank reports only the channel.
        if (message.trim().isEmpty()) {
            d.c { "message is required" }
            publishEventListener.onFailed(GResult(400, "message is required"))
            return
        }
        requestParams["channel"] = channel
        requestParams["content"] = message
        // A fresh random id per publish, so each call gets its own guid.
        requestParams["guid"] = l.a(Random.Default).toString()
        // A null qos omits the "q" field; any value other than 0 or 1 fails with 400 and sends
        // nothing.
        qos?.let {
            if (it in listOf(0, 1)) {
                requestParams["q"] = it
            } else {
                publishEventListener.onFailed(GResult(400, "qos must be 0 or 1"))
                return
            }
        }
        // Retryable under the single and total timeouts, and needs write permission.
        val request = RequestBuilder().name("publish").params(requestParams).retryable(true).permission(Permission.WRITE).singleTimeout(Timeouts.single())
            .totalTimeout(Timeouts.total())
            .callback(object : RequestBuilder.ResponseCallback<Any?>() {
                override fun onSuccess(data: RequestBuilder.Response<Any?>) {
                    d.c { "publish success: $data" }
                    val code = data.code
                    // This local shadows the logger object of the same name for the rest of the
                    // callback.
                    var d = data.data
                    // A JSON reply is reduced to its "content" text
                    if (d is ai) {
                        val element = d["content"]
                        // A missing "content" key or a non-primitive value both yield an empty
                        // string.
                        d = if (element == null) "" else element.g()?.content ?: ""
                    }
                    publishEventListener.onSuccess(GResult(code, d))
                }

                override fun onFailed(data: RequestBuilder.Response<Any?>) {
                    d.c { "publish error: $data" }
                    val code = data.code
                    var d = data.data
                    // A JSON reply is reduced to its "content" text
                    if (d is ai) {
                        val element = d["content"]
                        // Same reduction as on success, so listeners see plain text either way.
                        d = if (element == null) "" else element.g()?.content ?: ""
                    }
                    publishEventListener.onFailed(GResult(code, d))
                }
            })
        // Validation failures return earlier, so only well-formed requests reach the connection.
        Connection.send(request)
    }
}
