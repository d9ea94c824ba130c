/*
 * Pairs a message with a numeric code, reported to connection listeners through GResult.
 */
package io.telbetro.core

enum class ResultCode(val message: String, val code: Int) {
    OK("OK", 200),
    FORBIDDEN("No permission", 401),
    TIME_OUT("Host unreachable or timeout", 408),
    DISCONNECTED("Please connect first", 409),
    Failed("Failed", 500),
}
