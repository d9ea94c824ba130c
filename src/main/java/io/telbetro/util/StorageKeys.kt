/*
 * Holds the one preference key that PrefsStorage reads and writes.
 */
package io.telbetro.util

internal object StorageKeys {
    val storageKey: String = "sm"
}
