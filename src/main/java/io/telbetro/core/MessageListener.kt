/*
 * Callback for each payload that IOSocket.subscribe delivers for a RocketType.
 */
package io.telbetro.core

interface MessageListener {
    fun onMessage(message: Any)
}
