/*
 * Keeps at most one IOSocket and the PrimaryEmitter wrapping it as shared state, both created by
 * connect and cleared by disconnect. Socket events arrive through EventBus: a reconnect attempt
 * reports progress on the socket, IOSocket.ConnectedEvent replays the emitter's buffered requests,
 * and ConnectAction replays the socket's own request sender and reauthorizes. emit sends through
 * the emitter, or fails the request with 409 when none exists. sendAck and addMessageListener do
 * nothing while no socket exists.
 */
package io.telbetro.core

import io.github.aakira.napier.Napier
import io.telbetro.ConnectEventListener
import io.telbetro.ConnectOptions
import io.telbetro.GResult
import io.telbetro.TelbeTroEventListener
import io.telbetro.InitOptions
import io.telbetro.core.emit.PrimaryEmitter
import io.telbetro.core.emit.RequestBuilder
import io.telbetro.b.socket.ConnectAction
import io.telbetro.b.socket.ReconnectAction
import io.telbetro.event.EventBus
import io.telbetro.event.EventListener

object ConnectionManager {
    private var socket: IOSocket? = null
    private var emitter: PrimaryEmitter? = null

    /**
     * Subscriptions are made once, on first access to the object; each handler reads the socket
     * field when called, so it uses whatever socket the latest connect stored.
     */
    init {
        EventBus.subscribe(EventListener(ReconnectAction::class, ::onIOSocketReconnecting))
        EventBus.subscribe(EventListener(IOSocket.ConnectedEvent::class, ::onConnectSuccess))
        EventBus.subscribe(EventListener(ConnectAction::class, ::onIOSocketConnected))
    }

    fun connect(
        telbeTroInitOptions: InitOptions,
        options: ConnectOptions,
        connectEventListener: ConnectEventListener
    ) {
        // A second connect reports 408 to the new listener and keeps the existing socket.
        if (this.socket != null) {
            connectEventListener.onFailed(GResult(408, "TelbeTro has connected."))
        } else {
            this.socket = IOSocket(telbeTroInitOptions, options, connectEventListener)
        }
        // Runs in both branches, so a repeated connect replaces the emitter, and with it that
        // emitter's buffer, while keeping the socket.
        this.emitter = PrimaryEmitter(socket!!)
    }

    /**
     * 链接成功
     */
    private fun onConnectSuccess(event: IOSocket.ConnectedEvent) {
        Napier.d("onConnectSuccess status:${this.socket!!.connectionState}")
        // Sends the requests RocketEmitter parked while the socket was connecting.
        emitter!!.retryBuffered()
    }

    /**
     * 链接成功
     */
    private fun onIOSocketConnected(event: ConnectAction) {
        Napier.d("onIOSocketReconnected status:${this.socket!!.connectionState}")
        // Replays the socket's own request sender buffer, then reauthorizes, in that order.
        this.socket!!.requestSender.retryBuffered()
        this.socket!!.reauthorize()
    }

    private fun onIOSocketReconnecting(event: ReconnectAction) {
        Napier.d("onIOSocketReconnecting status:${this.socket!!.connectionState}")
        this.socket!!.onConnectProgress()
    }

    /**
     * With no socket, the listener gets 200 at once; otherwise both fields are cleared, so later
     * emits fail with 409 and isConnected returns false.
     */
    fun disconnect(disconnectEventListener: TelbeTroEventListener?) {
        val m_socket = this.socket
        if (m_socket == null) {
            disconnectEventListener?.onSuccess(GResult(200, "ok"))
            return
        }
        m_socket.disconnect(disconnectEventListener)
        this.socket = null
        this.emitter = null
    }


    fun emit(rocket: RequestBuilder) {
        // Without an emitter the request never reaches a socket and reports its error through its
        // callback.
        if (emitter != null) {
            emitter!!.emit(rocket)
        } else {
            // Started like every emitted request, so that failing it cancels its timer.
            rocket.start()
            rocket.fail(RequestBuilder.Response(409, "Please connect TelbeTro first."))
        }
    }

    /**
     * Checks only that a socket object exists, not its connectionState, so it is also true while
     * connecting.
     */
    fun isConnected(): Boolean {
        return this.socket != null
    }

    /**
     * With no socket the ack is dropped without error.
     */
    fun sendAck(ack: RocketType, data: Map<String, Any>) {
        socket?.publish(ack, data)
    }

    fun addMessageListener(rocketTypes: RocketType, messageListener: MessageListener) {
        socket?.subscribe(rocketTypes, messageListener)
    }


}
