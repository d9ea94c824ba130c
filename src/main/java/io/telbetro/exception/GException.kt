/*
 * Unchecked exception that carries only a message string.
 */
package io.telbetro.exception

class GException(s: String) : RuntimeException(s)
