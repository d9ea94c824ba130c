/*
 * Tells Android from plain Java by reading the java.runtime.name property on each access;
 * isAndroidRuntime gives the same answer as isAndroid.
 */
package io.telbetro.util

object PlatformDetector {
    val runtimeName: String
        get() = if (System.getProperty("java.runtime.name").contains("Android Runtime")) {
            "android"
        } else {
            "java"
        }

    fun isAndroid(): Boolean = runtimeName == "android"

    fun isAndroidRuntime(): Boolean {
        if (isAndroid()) {
            return true
        }
        return false
    }
}
