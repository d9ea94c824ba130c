/*
 * Handler contract whose single method receives a value that may be null.
 */
package io.telbetro.b.socket

interface NullableHandler {
    fun deliver(value: Any?)
}
