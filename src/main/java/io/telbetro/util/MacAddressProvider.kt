/*
 * Finds a hardware address for this machine by scanning the network interfaces and returning the
 * first usable one as text, or null if none qualifies or the scan fails.
 */
package io.telbetro.util

import io.github.aakira.napier.Napier
import java.net.NetworkInterface
import java.net.SocketException

internal object MacAddressProvider {
    fun getMacAddress(): String? {
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                // Skips interfaces that are down, loopback or virtual; the first remaining one in
                // enumeration order with a non-empty address wins.
                if (networkInterface.isUp && !networkInterface.isLoopback && !networkInterface.isVirtual) {
                    val macBytes = networkInterface.hardwareAddress
                    val macAddress = StringBuilder()
                    if (macBytes != null && macBytes.isNotEmpty()) {
                        val size = macBytes.size
                        for (i in 0 until size) {
                            // Each byte becomes two uppercase hex digits, with colons only between
                            // pairs; bytes 0x0A and 0xFF give "0A:FF".
                            macAddress.append(String.format("%02X%s", macBytes[i], if (i < macBytes.size - 1) ":" else ""))
                        }
                        if (macAddress.isNotEmpty()) {
                            return macAddress.toString()
                        }
                    }
                }
            }
        } catch (e: SocketException) {
            Napier.e { "get mac address failed" }
        }
        return null
    }
}
