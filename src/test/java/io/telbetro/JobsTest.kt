/*
 * Drives each job through TelbeTro and GPubSub against the shared PubSubStandIn server and asserts
 * the exact lines that Calls records. The connected and subscribed helpers wait for the success
 * line before the test goes on. When a delivered message and a publish reply race, the two lines
 * are compared as a set because their order is not fixed.
 */
package io.telbetro

import io.telbetro.Calls.Companion.standIn
import io.telbetro.core.IOSocket
import io.telbetro.event.EventBus
import io.telbetro.event.EventListener
import io.telbetro.pubsub.GPubSub
import io.telbetro.pubsub.PubSubMessage
import io.telbetro.pubsub.PublishOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each job through TelbeTro and GPubSub, as an app calls them, against the stand-in. */
class JobsTest {
    private val calls = Calls()

    @After
    fun stop() {
        // Disconnects after every test, connected or not, so the next test starts fresh.
        TelbeTro.disconnect(null)
    }

    private fun connected(appkey: String = "demo") {
        calls.init(appkey)
        calls.connect()
        assertEquals("connect 200 OK", calls.next())
    }

    private fun subscribed(channel: String, messages: MutableList<PubSubMessage> = mutableListOf()) {
        GPubSub.subscribe(channel, calls.subscriber("sub", messages))
        assertEquals("sub 200 subscribed $channel", calls.next())
    }

    @Test
    fun connect() {
        connected()
        calls.connect()
        // A second connect while already connected fails with 408.
        assertEquals("connect failed 408 TelbeTro has connected.", calls.next())
    }

    @Test
    fun connectWithUnknownAppkeyFails() {
        calls.init("nope")
        calls.connect()
        // PubSubStandIn's authorize rejects any appkey it was not started with.
        assertEquals("connect failed 401 unknown appkey nope", calls.next())
    }

    @Test
    fun publish() {
        connected()
        subscribed("news")
        GPubSub.publish(PublishOptions("news", "hello"), calls.of("publish"))
        assertEquals(setOf("sub got news hello", "publish 200 published to news"), setOf(calls.next(), calls.next()))

        // PubSubStandIn never answers 400, so these three refusals come from the client itself: a
        // whitespace-only channel, a whitespace-only message, and a qos of 2.
        GPubSub.publish(PublishOptions(" ", "hello"), calls.of("publish"))
        assertEquals("publish failed 400 channel is required", calls.next())
        GPubSub.publish(PublishOptions("news", " "), calls.of("publish"))
        assertEquals("publish failed 400 message is required", calls.next())
        GPubSub.publish(PublishOptions("news", "hello", 2), calls.of("publish"))
        assertEquals("publish failed 400 qos must be 0 or 1", calls.next())
        // The rejected publishes delivered nothing.
        assertNull(calls.quiet())
    }

    @Test
    fun publishWithSubscribeOnlyAppkeyIsForbidden() {
        connected("readonly")
        GPubSub.publish(PublishOptions("news", "hello"), calls.of("publish"))
        // This text differs from PubSubStandIn's "no permission to publish", so the refusal comes
        // from the client.
        assertEquals("publish failed 401 No permission", calls.next())
    }

    @Test
    fun subscribe() {
        connected()
        val messages = mutableListOf<PubSubMessage>()
        subscribed("news", messages)
        val before = System.currentTimeMillis()
        GPubSub.publish(PublishOptions("news", "first", 0), calls.of("publish"))
        assertEquals(setOf("sub got news first", "publish 200 published to news"), setOf(calls.next(), calls.next()))
        // Counts the acks seen before the qos 1 publish.
        val acked = standIn.acked.size
        GPubSub.publish(PublishOptions("news", "second", 1), calls.of("publish"))
        assertEquals(setOf("sub got news second", "publish 200 published to news"), setOf(calls.next(), calls.next()))
        // The time is PubSubStandIn's clock at publish, and it runs on the same machine, so it
        // falls inside this window.
        assertTrue(messages[0].time in before..System.currentTimeMillis())
        val deadline = System.currentTimeMillis() + 5000
        // The ack event gets no reply, so the test polls every 50 ms for up to 5 seconds.
        while (standIn.acked.size == acked && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Exactly one more ack, from the qos 1 message.
        assertEquals(acked + 1, standIn.acked.size)

        GPubSub.subscribe("", calls.subscriber("sub"))
        assertEquals("sub failed 400 channel is required", calls.next())
    }

    @Test
    fun unsubscribe() {
        connected()
        subscribed("news")
        GPubSub.unsubscribe("news", calls.of("unsubscribe"))
        assertEquals("unsubscribe 200 unsubscribed news", calls.next())
        GPubSub.publish(PublishOptions("news", "hello"), calls.of("publish"))
        assertEquals("publish 200 published to news", calls.next())
        // After unsubscribe the publish still succeeds, but no message line follows.
        assertNull(calls.quiet())
    }

    @Test
    fun disconnect() {
        connected()
        TelbeTro.disconnect(calls.of("disconnect"))
        assertEquals("disconnect 200 OK", calls.next())
        GPubSub.publish(PublishOptions("news", "hello"), calls.of("publish"))
        // After disconnect, publish and subscribe fail with 409 without reaching the server.
        assertEquals("publish failed 409 Please connect TelbeTro first.", calls.next())
        GPubSub.subscribe("news", calls.subscriber("sub"))
        assertEquals("sub failed 409 Please connect TelbeTro first.", calls.next())
    }

    @Test
    fun recoversAfterTheServiceRestarts() {
        // Any ExpiredEvent during the restart would queue "expired" and fail the final quiet
        // check.
        val expired = EventListener(IOSocket.ExpiredEvent::class) { calls.add("expired") }
        EventBus.subscribe(expired)
        try {
            connected()
            subscribed("news")
            standIn.stop()
            // The restart keeps the same port, and PubSubStandIn keeps its sessions across stop.
            standIn.start()
            var line = calls.next()
            // At least one reconnect attempt is reported before the connection comes back.
            assertEquals("progress", line)
            while (line == "progress") line = calls.next()
            assertEquals("connect 200 OK", line)
            GPubSub.publish(PublishOptions("news", "again"), calls.of("publish"))
            // The restarted server has empty rooms, so this delivery shows that the client
            // subscribed to news again on its own.
            assertEquals(setOf("sub got news again", "publish 200 published to news"), setOf(calls.next(), calls.next()))
            assertNull(calls.quiet())
        } finally {
            // Removed in finally so the listener cannot leak into other tests.
            EventBus.unsubscribe(expired)
        }
    }
}
