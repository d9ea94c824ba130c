/*
 * Adds an onProgress(attempts) hook, empty by default, to the base event listener.
 */
package io.telbetro

open class ConnectEventListener : TelbeTroEventListener() {
    open fun onProgress(attempts: Int) {
        // Do nothing
    }
}
