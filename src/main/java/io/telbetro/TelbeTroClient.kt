/*
 * Holds the init options for the whole process and passes them, with per-call connect options and
 * a listener, to ConnectionManager. init must come first: connect reads the lateinit field and
 * throws if it was never set.
 */
package io.telbetro

import io.telbetro.core.ConnectionManager
import io.telbetro.exception.GException

object TelbeTroClient {
    lateinit var telbeTroInitOptions: InitOptions

    fun init(options: InitOptions) {
        this.telbeTroInitOptions = options
    }

    fun init(host: String, appkey: String) {
        // Only this overload checks its input; init(InitOptions) stores whatever it is given,
        // empty strings included.
        if (host.isEmpty()) {
            throw GException("host is required")
        }
        if (appkey.isEmpty()) {
            throw GException("appkey is required")
        }
        init(InitOptions(host, appkey))
    }

    fun connect(connectEventListener: ConnectEventListener) {
        connect(ConnectOptions(), connectEventListener)
    }

    fun connect(options: ConnectOptions, connectEventListener: ConnectEventListener) {
        ConnectionManager.connect(this.telbeTroInitOptions, options, connectEventListener)
    }

    fun disconnect(disconnectEventListener: TelbeTroEventListener?) {
        ConnectionManager.disconnect(disconnectEventListener)
    }

}
