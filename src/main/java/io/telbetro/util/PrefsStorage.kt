/*
 * Keeps one JSON map in the app's private shared preferences under a single key; setAppContext
 * must run before loadMap or saveMap, because the context is lateinit.
 */
package io.telbetro.util

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@SuppressLint("StaticFieldLeak")
internal object PrefsStorage {
    private const val PREFS_NAME = "TelbeTro_Data"

    @SuppressLint("StaticFieldLeak")
    private lateinit var context: Context

    fun setAppContext(context: Context) {
        this.context = context
    }

    fun loadMap(): Map<String, Any>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An absent key yields null; otherwise AnySerializer turns the text back into maps, lists,
        // Longs, Doubles, Booleans and Strings.
        val value = prefs.getString(StorageKeys.storageKey, null) ?: return null
        @Suppress("UNCHECKED_CAST")
        return Json.decodeFromString(AnySerializer, value) as Map<String, Any>
    }

    fun saveMap(map: JsonObject?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(StorageKeys.storageKey, map.toString())
        editor.apply()
    }
}
