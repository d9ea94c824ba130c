package io.telbetro.connection.ssl

import okhttp3.OkHttpClient

/**
 * The HTTP client the socket opens its websocket with; certificates are checked against the
 * platform's trust store.
 */
object SslSocketClient {
    private val client = OkHttpClient()

    fun client(): OkHttpClient = client
}
