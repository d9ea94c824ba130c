/*
 * Lists the supported platforms, each carrying a short code string.
 */
package io.telbetro.util

enum class PlatformType(val platformCode: String) {
    JAVA("JA"),
    IOS("I")
}
