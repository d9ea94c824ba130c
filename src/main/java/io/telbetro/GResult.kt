/*
 * Pairs an integer result code with a typed payload for listener callbacks.
 */
package io.telbetro

class GResult<T>(val code: Int, val data: T)
