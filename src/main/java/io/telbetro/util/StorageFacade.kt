/*
 * Routes map storage to shared preferences on Android only; elsewhere loading yields null and
 * saving does nothing, and saving null is ignored.
 */
package io.telbetro.util

import kotlinx.serialization.json.JsonObject

internal object StorageFacade {
    fun loadStoredMap(): Map<String, Any>? {
        return if (PlatformDetector.isAndroid()) PrefsStorage.loadMap() else null
    }

    fun saveStoredMap(map: JsonObject?) {
        if (map == null) return
        if (PlatformDetector.isAndroid()) PrefsStorage.saveMap(map)
    }
}
