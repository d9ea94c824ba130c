/*
 * Builds the server URL as scheme, host index number and configured host, rotating the index on
 * each call. configure must run first because host is lateinit, and a null https flag means https.
 */
package io.telbetro.core

import kotlin.math.floor
import kotlin.random.Random

object UrlBuilder {
    private lateinit var host: String
    private var hostIndex: Int = 0
    fun configure(host:String,https:Boolean?) {
        this.host = host
        this.useHttps = https ?: true
    }

    private var hostCount = 5
    private var useHttps = true

    fun buildUrl(): String {
        var scheme = "http"
        if (useHttps) {
            scheme += "s"
        }
        return scheme + "://" + this.nextHostIndex() + this.host

    }

    private fun nextHostIndex(): Int {
        if (this.hostIndex == 0) {
            // The first pick is random: nextFloat is in [0,1), so with hostCount 5 the value
            // floors to 1 through 4, never 5.
            this.hostIndex = floor(Random.nextFloat() * (this.hostCount - 1) + 1).toInt()
        } else {
            // Later calls cycle through 1 to 5: 4 gives 5, and 5 gives 5 % 5 + 1 = 1.
            this.hostIndex = this.hostIndex % hostCount + 1
        }
        return this.hostIndex
    }
}
