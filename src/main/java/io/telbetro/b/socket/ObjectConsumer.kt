/*
 * Consumer contract whose single method accepts a non-null value.
 */
package io.telbetro.b.socket

interface ObjectConsumer {
    fun accept(value: Any)
}
