/*
 * Access rights; IOSocket grants WRITE and READ from authorize reply flags.
 */
package io.telbetro.core

enum class Permission {
    WRITE,
    READ,
    NONE
}
