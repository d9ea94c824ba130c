/*
 * Runs connect, subscribe, two publishes, unsubscribe and disconnect in turn against the host
 * given on the command line, printing each result. Each call goes through step, which blocks until
 * that call's listener reports success or failure, so the calls run strictly in order. The
 * subscribe listener also counts down a second latch for each delivered message, so main waits for
 * both publishes to arrive before it unsubscribes.
 */
package io.telbetro.example

import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.InitOptions
import io.telbetro.TelbeTro
import io.telbetro.TelbeTroEventListener
import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import io.telbetro.pubsub.SubscribeEventListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Arguments: host (such as "@localhost:9092"), appkey, channel. Each call waits for its listener.
 */
fun main(args: Array<String>) {
    // Destructuring takes the first three arguments; with fewer than three it throws before
    // anything runs.
    val (host, appkey, channel) = args
    TelbeTro.init(InitOptions(host, appkey, false))
    step("connect") { listener ->
        TelbeTro.connect(ConnectOptions().apply { id = "example-user" }, object : ConnectEventListener() {
            // Both outcomes are passed on to step's listener, which releases step's latch.
            override fun onSuccess(data: GResult<*>) = listener.onSuccess(data)
            override fun onFailed(error: GResult<*>) = listener.onFailed(error)
        })
    }
    // Two counts, one for each publish below.
    val received = CountDownLatch(2)
    step("subscribe") { listener ->
        GPubSub.subscribe(channel, object : SubscribeEventListener() {
            override fun onSuccess(data: GResult<*>) = listener.onSuccess(data)
            override fun onFailed(error: GResult<*>) = listener.onFailed(error)
            override fun onMessage(message: PubSubMessage) {
                println("message on ${message.channel} at ${message.time}: ${message.content}")
                received.countDown()
            }
        })
    }
    step("publish") { GPubSub.publish(PublishOptions(channel, "hello"), it) }
    // The third argument sets qos to 1.
    step("publish qos 1") { GPubSub.publish(PublishOptions(channel, "hello again", 1), it) }
    // The result of the wait is not checked, so after 10 seconds the run goes on even if fewer
    // than two messages arrived.
    received.await(10, TimeUnit.SECONDS)
    step("unsubscribe") { GPubSub.unsubscribe(channel, it) }
    step("disconnect") { TelbeTro.disconnect(it) }
    // Ends the process with status 0 even if other threads are still running.
    exitProcess(0)
}

private fun step(name: String, call: (TelbeTroEventListener) -> Unit) {
    val done = CountDownLatch(1)
    call(object : TelbeTroEventListener() {
        override fun onSuccess(data: GResult<*>) {
            println("$name: ${data.code} ${data.data}")
            done.countDown()
        }

        override fun onFailed(error: GResult<*>) {
            println("$name failed: ${error.code} ${error.data}")
            done.countDown()
        }
    })
    // If no callback comes within 15 seconds, the step returns without printing anything.
    done.await(15, TimeUnit.SECONDS)
}
