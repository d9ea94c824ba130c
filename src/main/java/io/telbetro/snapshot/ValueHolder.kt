/*
 * Single mutable slot; SnapshotList swaps whole lists through it.
 */
package io.telbetro.snapshot

class ValueHolder<T>(value: T) { var value = value }
