/*
 * Records every listener callback as one line of text in a blocking queue, so tests can assert on
 * results in the order they arrive from the client's threads. The companion starts one
 * PubSubStandIn server on a free port the first time it is used, and every instance shares it. The
 * of, connect and subscriber methods build listeners that all feed the same queue.
 */
package io.telbetro

import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.SubscribeEventListener
import io.telbetro.stub.PubSubStandIn
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Each listener call as one line of text, in the order they come, and one stand-in on a free port for all tests. */
class Calls {
    companion object {
        /**
         * Binding port 0 lets the system pick a free port, and the socket is closed at once so the
         * server can take it.
         */
        val port = ServerSocket(0).use { it.localPort }
        /**
         * "demo" may publish and subscribe, while "readonly" may only subscribe.
         */
        val standIn = PubSubStandIn(port, listOf("demo", "readonly:subscribe")).apply { start() }
    }

    private val lines = LinkedBlockingQueue<String>()

    fun init(appkey: String = "demo") = TelbeTro.init(InitOptions("@localhost:$port", appkey, false))

    /**
     * Returns null after 10 seconds, so a missing callback fails the assertion instead of hanging
     * the test.
     */
    fun next(): String? = lines.poll(10, TimeUnit.SECONDS)

    /** The next line within a short wait, or null when none comes. */
    fun quiet(): String? = lines.poll(700, TimeUnit.MILLISECONDS)

    fun add(line: String) = lines.add(line)

    fun of(name: String) = object : TelbeTroEventListener() {
        override fun onSuccess(data: GResult<*>) { add("$name ${data.code} ${data.data}") }
        override fun onFailed(error: GResult<*>) { add("$name failed ${error.code} ${error.data}") }
    }

    fun connect() = TelbeTro.connect(object : ConnectEventListener() {
        override fun onSuccess(data: GResult<*>) { add("connect ${data.code} ${data.data}") }
        override fun onFailed(error: GResult<*>) { add("connect failed ${error.code} ${error.data}") }
        // Each reconnect attempt queues "progress", which the restart test reads.
        override fun onProgress(attempts: Int) { add("progress") }
    })

    fun subscriber(name: String, messages: MutableList<PubSubMessage> = mutableListOf()) = object : SubscribeEventListener() {
        override fun onSuccess(data: GResult<*>) { add("$name ${data.code} ${data.data}") }
        override fun onFailed(error: GResult<*>) { add("$name failed ${error.code} ${error.data}") }
        override fun onMessage(message: PubSubMessage) {
            // The message is stored before its line is queued, so a test that has read the line
            // can index the list.
            messages.add(message)
            add("$name got ${message.channel} ${message.content}")
        }
    }
}
