/*
 * Callback contract whose single method receives a value that may be null.
 */
package io.telbetro.b.socket

interface NullableCallback {
    fun deliver(value: Any?)
}
