/*
 * Mutable host, app key and TLS flag settings; forceTLS defaults to true.
 */
package io.telbetro

class InitOptions(
    var host: String,
    var appkey: String,
    var forceTLS: Boolean? = true
)
