/*
 * Static entry points that forward setup, connect and disconnect calls to TelbeTroClient;
 * @JvmStatic lets Java call them without the object instance. Setup must run before connect,
 * because the client reads its stored init options at that point.
 */
package io.telbetro

import android.content.Context
import io.telbetro.exception.GException
import io.telbetro.util.PlatformDetector
import io.telbetro.util.PrefsStorage

object TelbeTro {
    @JvmStatic
    fun init(options: InitOptions) {
        TelbeTroClient.init(options)
    }

    @JvmStatic
    fun init(host: String, appkey: String, context: Context) {
        // Off Android this overload does nothing, so the client stays uninitialised unless another
        // init has run, and a later connect fails.
        if (PlatformDetector.isAndroid()) {
            PrefsStorage.setAppContext(context)
            TelbeTroClient.init(InitOptions(host, appkey))
        }
    }

    @JvmStatic
    fun init(host: String, appkey: String) {
        if (PlatformDetector.isAndroid())
            throw GException("android.content.Context is required")
        else
            TelbeTroClient.init(InitOptions(host, appkey))
    }

    @JvmStatic
    fun connect(connectEventListener: ConnectEventListener) {
        // Default ConnectOptions leave id, data and otp as null.
        TelbeTroClient.connect(ConnectOptions(), connectEventListener)
    }

    @JvmStatic
    fun connect(options: ConnectOptions, connectEventListener: ConnectEventListener) {
        TelbeTroClient.connect(options, connectEventListener)
    }

    @JvmStatic
    fun disconnect(disconnectEventListener: TelbeTroEventListener?) {
        TelbeTroClient.disconnect(disconnectEventListener)
    }
}
