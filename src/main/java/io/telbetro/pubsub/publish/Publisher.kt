/*
 * Validates publish options, builds a "publish" request and sends it through ConnectionManager,
 * with the outcome reported to the caller's listener. A blank channel or message, or a qos other
 * than 0 or 1, fails at once with code 400 and nothing is sent. Otherwise the response callback
 * passes the reply code and data to onSuccess or onFailed. Before that, a JSON object reply is
 * turned into its "content" string.
 */
package io.telbetro.pubsub.publish

import io.github.aakira.napier.Napier
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.core.ConnectConfig
import io.telbetro.core.ConnectionManager
import io.telbetro.core.Permission
import io.telbetro.core.emit.RequestBuilder
import io.telbetro.pubsub.PublishOptions
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object Publisher {

    fun publish(options: PublishOptions, publishEventListener: TelbeTroEventListener) {
        val channel = options.channel
        val message = options.message
        val qos = options.qos
        val requestParams = mutableMapOf<String, Any>()
        // Whitespace-only values count as empty; for example, "  " trims to "" and fails here. The
        // channel is checked first, so if both fields are blank only the channel error is
        // reported.
        if (channel.trim().isEmpty()) {
            Napier.d { "channel is required" }
            publishEventListener.onFailed(GResult(400, "channel is required"))
            return
        }
        if (message.trim().isEmpty()) {
            Napier.d { "message is required" }
            publishEventListener.onFailed(GResult(400, "message is required"))
            return
        }
        requestParams["channel"] = channel
        requestParams["content"] = message
        // A fresh random UUID on every call gives each publish its own guid.
        requestParams["guid"] = UUID.randomUUID().toString()
        qos?.let {
            // For example, qos 1 adds "q" = 1, while qos 2 fails with 400 and sends nothing.
            if (it in listOf(0, 1)) {
                requestParams["q"] = it
            } else {
                publishEventListener.onFailed(GResult(400, "qos must be 0 or 1"))
                return
            }
        }
        // The retry interval and the overall limit both come from ConnectConfig, and the request
        // needs WRITE permission.
        val request = RequestBuilder().setName("publish").setParams(requestParams).setUnique(true).setPermission(Permission.WRITE).setSingleTimeout(ConnectConfig.requestRetryInterval)
            .setTotalTimeout(ConnectConfig.requestTimeout)
            .setCallback(object : RequestBuilder.ResponseCallback<Any>() {
                override fun onSuccess(data: RequestBuilder.Response<Any>) {
                    Napier.d { "publish success: $data" }
                    val code = data.code
                    var d = data.data
                    // A JSON reply is reduced to its "content" text
                    if (d is JsonObject) {
                        val element = d["content"]
                        // A reply without a "content" key becomes the empty string.
                        d = if (element == null) "" else element.jsonPrimitive.content
                    }
                    publishEventListener.onSuccess(GResult(code, d))
                }

                override fun onError(data: RequestBuilder.Response<Any>) {
                    Napier.d { "publish error: $data" }
                    val code = data.code
                    var d = data.data
                    // A JSON reply is reduced to its "content" text
                    if (d is JsonObject) {
                        val element = d["content"]
                        d = if (element == null) "" else element.jsonPrimitive.content
                    }
                    publishEventListener.onFailed(GResult(code, d))
                }
            })
        // Returns right after sending; the result arrives later through the callback above.
        ConnectionManager.emit(request)
    }
}
