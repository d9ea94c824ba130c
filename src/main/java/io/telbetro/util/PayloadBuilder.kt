/*
 * Builds a JSON map of platform name and hardware address, then shifts its printable characters by
 * 5; a missing address is encoded as JSON null.
 */
package io.telbetro.util

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PayloadBuilder {
    private val platformName = PlatformDetector.runtimeName

    fun buildPayload(): String {
        val info = mapOf(
            "platform" to platformName,
            "mc" to MacAddressProvider.getMacAddress()
        )

        val json = Json.encodeToString(info)
        return ShiftCipher.encode(json, 5)
    }
}
