/*
 * Drives one socket connection through an authorize handshake and tracks its state. Construction
 * configures the URL and connects at once, and each connect sends an authorize request. On success
 * the request sets the connected state, stores the session id, grants permissions and saves the
 * returned sm map; on failure it closes the socket. A caller reports retries through
 * onConnectProgress, which moves a live link to RECONNECTING, and reauthorize then resends
 * authorize, whose reply sid tells a resumed session from an expired one. Outcomes go to both the
 * ConnectEventListener and EventBus events.
 */
package io.telbetro.core

import io.github.aakira.napier.Napier
import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.InitOptions
import io.telbetro.core.emit.RequestBuilder
import io.telbetro.core.emit.SecondaryEmitter
import io.telbetro.b.socket.SocketClient
import io.telbetro.util.AnySerializer
import io.telbetro.util.PayloadBuilder
import io.telbetro.util.SdkInfo
import io.telbetro.util.StorageFacade
import io.telbetro.event.Event
import io.telbetro.event.EventBus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

class IOSocket(
    private val telbeTroInitOptions: InitOptions,
    private val options: ConnectOptions,
    private val connectEventListener: ConnectEventListener
) : SocketBase() {
    private var socket = SocketClient()

    /**
     * Sends requests over the same SocketClient instance created above.
     */
    val requestSender = SecondaryEmitter(socket)

    /**
     * Tracking the same socket connection
     */
    private var sessionId: String? = null

    /**
     * Counts onConnectProgress calls since the last successful authorize; it is reported to
     * onProgress and reset to 0 on success.
     */
    private var reconnectAttempts = 0

    init {
        // Must run before onConnecting, which builds the connect URL from this configuration.
        UrlBuilder.configure(telbeTroInitOptions.host, telbeTroInitOptions.forceTLS)
        onConnecting()
    }

    override fun onConnecting() {
        super.onConnecting()
        val uri = UrlBuilder.buildUrl()
        Napier.d { "connect uri:$uri" }
        socket.connect(uri)
        // The authorize request is emitted right after connect, and only its reply sets a
        // connected state.
        authorize()
    }

    private fun authorize() {
        // The a flag is true for a null or empty id, but userId is still added for an empty id
        // because the check below only skips null.
        val noId = options.id.isNullOrEmpty()
        val modules = arrayListOf("PUBSUB")
        val version = SdkInfo.sdkVersion
        val sdkType = SdkInfo.platformType.platformCode

        val libVersion = SdkInfo.libVersion
        val authorizePayload =
            mutableMapOf<String, Any>(
                "appkey" to telbeTroInitOptions.appkey,
                "artifactVersion" to libVersion,
                "c" to mapOf(
                    "n" to sdkType,
                    "v" to version
                ),
                "modules" to modules,
                "a" to noId,
                "z" to PayloadBuilder.buildPayload()
            )
        options.id?.let { authorizePayload["userId"] = it }
        options.data?.let { authorizePayload["userData"] = JSONObject(Json.encodeToString(AnySerializer, it)) }
        options.otp?.let { authorizePayload["otp"] = it }
        // Sending the previous sid lets the reply show whether the old session survived.
        sessionId?.let { authorizePayload["sid"] = it }

        // Sends the sm map saved by the last successful authorize, if one is stored.
        StorageFacade.loadStoredMap()?.let {
            authorizePayload["sm"] = it
            Napier.d { "本地 sm:$it" }
        }

        RequestBuilder()
            .setName("authorize")
            .setParams(authorizePayload)
            .setSingleTimeout(ConnectConfig.requestRetryInterval)
            .setTotalTimeout(ConnectConfig.cacheMaxAge)
            .setCallback(object : RequestBuilder.ResponseCallback<Any>() {
                override fun onSuccess(data: RequestBuilder.Response<Any>) {
                    Napier.d { "authorize onSuccess:$data" }
                    this@IOSocket.onAuthorizeSuccess(data)
                }

                override fun onError(error: RequestBuilder.Response<Any>) {
                    Napier.d { "authorize onFailed:$error" }
                    this@IOSocket.onAuthorizeFailure(error)
                }
            }).let(requestSender::emit)
    }


    private fun onAuthorizeSuccess(response: RequestBuilder.Response<*>) {
        // Throws ClassCastException if the success payload is not a JSON object.
        val newMap = response.data as JsonObject
        val newSessionId = newMap["sid"]?.jsonPrimitive?.content
        // Example: with stored sid s1 while RECONNECTING, reply sid s2 gives EXPIRED_RECONNECTED
        // plus ExpiredEvent, and reply s1 gives RECONNECTED; any other prior state gives
        // CONNECTED.
        if (state == ConnectState.RECONNECTING) {
            if (sessionId != newSessionId) {
                state = ConnectState.EXPIRED_RECONNECTED
                EventBus.post(ExpiredEvent())
            } else {
                state = ConnectState.RECONNECTED
            }
        } else {
            state = ConnectState.CONNECTED
        }
        sessionId = newSessionId
        val enablePublish = newMap["enablePublish"]?.jsonPrimitive?.boolean ?: false
        val enableSubscribe = newMap["enableSubscribe"]?.jsonPrimitive?.boolean ?: false
        // Checked first because the permissions list accepts duplicates and authorize can succeed
        // many times.
        if (enablePublish && !permissions.contains(Permission.WRITE)) {
            addPermission(Permission.WRITE)
        }
        if (enableSubscribe && !permissions.contains(Permission.READ)) {
            addPermission(Permission.READ)
        }
        val newStorageMap = newMap["sm"]?.jsonObject
        Napier.d { "认证成功的sm:$newStorageMap" }
        // Called even when the reply has no sm, in which case null is passed.
        StorageFacade.saveStoredMap(newStorageMap)
        reconnectAttempts = 0
        connectEventListener.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.message))
        EventBus.post(ConnectedEvent())
    }

    private fun onAuthorizeFailure(response: RequestBuilder.Response<*>) {
        // Failure closes the socket and leaves CONNECT_FAILED rather than a retrying state.
        socket.onDisconnected()
        state = ConnectState.CONNECT_FAILED
        if (response.data is JsonObject) {
            val newMap = response.data
            // Missing fields fall back to TIME_OUT, so an object without resultCode reports 408.
            val code = newMap["resultCode"]?.jsonPrimitive?.int ?: ResultCode.TIME_OUT.code
            val content = newMap["content"]?.jsonPrimitive?.content
                ?: ResultCode.TIME_OUT.message
            connectEventListener.onFailed(GResult(code, content))
            EventBus.post(ConnectFailedEvent())
        } else {
            // Non-object data is passed through unchanged with the response's own code.
            connectEventListener.onFailed(GResult(response.code, response.data))
            EventBus.post(ConnectFailedEvent())
        }
    }

    override fun asSocketClient(): SocketClient = socket

    class ConnectedEvent : Event

    class DisconnectEvent : Event

    class ConnectFailedEvent : Event

    class ExpiredEvent : Event

    class ReconnectEvent


    fun subscribe(rocketTypes: RocketType, listener: MessageListener) {
        // Handlers are keyed by the enum constant's name, so RocketType.message listens on the
        // message event.
        socket.on(rocketTypes.name) {
            listener.onMessage(it)
        }
    }

    fun publish(rocketTypes: RocketType, data: Map<String, Any>) {
        socket.emit(rocketTypes.name, data)
    }

    fun disconnect(listener: TelbeTroEventListener?) {
        // The base state goes to DISCONNECTED before the socket closes; sessionId is kept, so a
        // later authorize sends it as sid.
        onDisconnected()
        socket.onDisconnected()
        listener?.onSuccess(GResult(ResultCode.OK.code, ResultCode.OK.message))
        EventBus.post(DisconnectEvent())
    }

    fun reauthorize() {
        // Acts only while RECONNECTING, the state onConnectProgress sets for a link that was
        // already up.
        if (state == ConnectState.RECONNECTING) {
            Napier.d { "start reauthorize" }
            authorize()
        }
    }

    fun onConnectProgress() {
        reconnectAttempts++;
        // Any connected or reconnecting state moves to RECONNECTING, while DISCONNECTED,
        // CONNECTING and CONNECT_FAILED move to CONNECTING.
        state = if (state == ConnectState.CONNECTED || state == ConnectState.EXPIRED_RECONNECTED
            || state == ConnectState.RECONNECTING || state == ConnectState.RECONNECTED
        ) {
            ConnectState.RECONNECTING;
        } else {
            ConnectState.CONNECTING;
        }
        connectEventListener.onProgress(reconnectAttempts)
    }
}
