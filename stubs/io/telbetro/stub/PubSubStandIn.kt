// A stand-in for the real-time publish/subscribe service, which can't be had here: it serves the
// client's requests over Socket.IO (Engine.IO 3) on localhost, for the example and the tests only.
package io.telbetro.stub

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * appkeys: "key" may publish and subscribe, "key:subscribe" may only subscribe. Sessions, anonymous
 * ids and delivered guids outlive stop(), so a restart on the same port keeps them.
 */
class PubSubStandIn(private val port: Int, appkeys: List<String>) {
    private val known = appkeys.map { it.removeSuffix(":subscribe") }.toSet()
    private val publishers = appkeys.filterNot { it.endsWith(":subscribe") }.toSet()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val delivered = ConcurrentHashMap.newKeySet<String>()
    private val anonymousIds = AtomicLong()
    private var server: SocketIOServer? = null

    /** "sid guid" for every message that a connection acked. */
    val acked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun start() {
        val config = Configuration().apply {
            hostname = "localhost"
            port = this@PubSubStandIn.port
            socketConfig.isReuseAddress = true
        }
        server = SocketIOServer(config).apply {
            addEventListener("authorize", Map::class.java) { client, data, ack -> ack.sendAckData(authorize(client, data)) }
            addEventListener("subscribe", Map::class.java) { client, data, ack ->
                client.joinRoom(data["channel"].toString())
                ack.sendAckData(mapOf("resultCode" to 200, "content" to "subscribed ${data["channel"]}"))
            }
            addEventListener("unsubscribe", Map::class.java) { client, data, ack ->
                client.leaveRoom(data["channel"].toString())
                ack.sendAckData(mapOf("resultCode" to 200, "content" to "unsubscribed ${data["channel"]}"))
            }
            addEventListener("publish", Map::class.java) { client, data, ack -> ack.sendAckData(publish(client, data)) }
            addEventListener("ack", Map::class.java) { client, data, _ ->
                acked.add("${client.get<String>("sid")} ${data["publishGuid"]}")
                println("stand-in: ${client.get<String>("sid")} acked ${data["publishGuid"]}")
            }
            start()
        }
    }

    fun stop() {
        server?.stop()
    }

    private fun authorize(client: SocketIOClient, data: Map<*, *>): Map<String, Any> {
        val appkey = data["appkey"]?.toString()
        if (appkey !in known) {
            return mapOf("resultCode" to 401, "content" to "unknown appkey $appkey")
        }
        val sid = data["sid"]?.toString()?.takeIf { it in sessions } ?: UUID.randomUUID().toString().also { sessions.add(it) }
        val enablePublish = appkey in publishers
        client.set("sid", sid)
        client.set("publish", enablePublish)
        val result = mutableMapOf<String, Any>("resultCode" to 200, "sid" to sid, "enablePublish" to enablePublish, "enableSubscribe" to true)
        if (data["userId"] == null) {
            // A kept sm brings its anonymous id back as the number it was given.
            val aid = ((data["sm"] as? Map<*, *>)?.get("aid") as? Number)?.toLong() ?: anonymousIds.incrementAndGet()
            result["sm"] = mapOf("aid" to aid)
        }
        return result
    }

    private fun publish(client: SocketIOClient, data: Map<*, *>): Map<String, Any> {
        if (client.get<Boolean>("publish") != true) {
            return mapOf("resultCode" to 401, "content" to "no permission to publish")
        }
        val channel = data["channel"].toString()
        // A retry of a guid already delivered is answered but not delivered again.
        if (delivered.add(data["guid"].toString())) {
            val message = mapOf(
                "t" to System.currentTimeMillis(), "a" to (data["q"] == 1), "n" to channel,
                "c" to data["content"], "i" to data["guid"]
            )
            server!!.getRoomOperations(channel).sendEvent("message", message)
        }
        return mapOf("resultCode" to 200, "content" to "published to $channel")
    }
}

/** Arguments: the port, then the appkeys. */
fun main(args: Array<String>) {
    PubSubStandIn(args[0].toInt(), args.drop(1)).start()
    println("stand-in listening on localhost:${args[0]}")
}
