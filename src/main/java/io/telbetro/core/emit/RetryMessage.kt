/*
 * Supplies the log text, as a () -> String, that RocketEmitter logs when a send attempt times out
 * and it sends again.
 */
package io.telbetro.core.emit

internal object RetryMessage:() -> String {
    override fun invoke(): String {
        return "开始重试..."
    }
}
