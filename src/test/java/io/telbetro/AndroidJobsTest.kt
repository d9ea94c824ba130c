/*
 * Under Robolectric, checks three things once the runtime name reads as Android. Init without a
 * Context throws. Init with the application Context works. The sm value stored in
 * SharedPreferences after the first connect is unchanged after a disconnect and a reconnect.
 */
package io.telbetro

import android.content.Context
import io.telbetro.exception.GException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** init with a Context, and the sm map kept in SharedPreferences, as on a device. */
@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val calls = Calls()

    @Test
    fun initWithContextKeepsTheSmMap() {
        val runtimeName = System.getProperty("java.runtime.name")
        // The finally block puts the real value back, so later tests do not see this one.
        System.setProperty("java.runtime.name", "Android Runtime")
        try {
            val host = "@localhost:${Calls.port}"
            assertThrows(GException::class.java) { TelbeTro.init(host, "demo") }
            val context = RuntimeEnvironment.getApplication()
            TelbeTro.init(host, "demo", context)
            // The stand-in is plain, so TLS is turned off on the options that init keeps.
            TelbeTroClient.telbeTroInitOptions.forceTLS = false
            val prefs = context.getSharedPreferences("TelbeTro_Data", Context.MODE_PRIVATE)

            calls.connect()
            assertEquals("connect 200 OK", calls.next())
            // PubSubStandIn returns an sm only when no userId is sent, which is the case for this
            // anonymous connect.
            val sm = prefs.getString("sm", null)
            assertNotNull(sm)

            TelbeTro.disconnect(calls.of("disconnect"))
            assertEquals("disconnect 200 OK", calls.next())
            calls.connect()
            assertEquals("connect 200 OK", calls.next())
            // PubSubStandIn reuses the aid from an sm that is sent and otherwise gives out the
            // next number, so this equality shows that the kept sm was sent back.
            assertEquals(sm, prefs.getString("sm", null))
        } finally {
            // Runs even when an assertion fails, with no listener to report to.
            TelbeTro.disconnect(null)
            System.setProperty("java.runtime.name", runtimeName)
        }
    }
}
