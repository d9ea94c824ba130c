package io.telbetro.util

/**
 * Each constant's trailing comment names its channel kind.
 */
enum class ChannelType {
    IM,         // IM聊天
    PUBSUB      // 发布订阅
}
