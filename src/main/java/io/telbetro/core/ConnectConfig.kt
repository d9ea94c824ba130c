/*
 * Holds process-wide, mutable timing settings for retries, heartbeats, connecting, reconnecting
 * and requests; IOSocket reads requestRetryInterval and cacheMaxAge when authorizing.
 */
package io.telbetro.core

object ConnectConfig {
    var retryInterval: Int = 1500

    //心跳参数
    var heartbeatTimeout: Int = 3000
    var heartbeatInterval: Int = 2500

    var connectTimeout: Int = 12000

    var reconnectInterval: Int = 1700


    //请求超时时间 总超时，请求间超时
    var requestTimeout: Int = 12000
    var requestRetryInterval: Int = 1700
    var cacheMaxAge: Int = 86400 * 1000


}
