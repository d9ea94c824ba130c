/*
 * Sends requests over the socket with an ack, sends again after each single timeout, and holds
 * requests while the socket is connecting. emit arms the request's total timeout and fails it at
 * once if the socket is disconnected. doEmit chooses by the current state and runs again from the
 * per-attempt timers and from retryBuffered, which replays the buffer once a connection event
 * arrives. Resends go on until an ack or the total timeout completes the request, since doEmit
 * returns early for a complete request.
 */
package io.telbetro.core.emit

import io.github.aakira.napier.Napier
import io.telbetro.core.ConnectState
import io.telbetro.core.Permission
import io.telbetro.core.ResultCode
import io.telbetro.core.SocketBase
import io.telbetro.util.DelayedTask

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

abstract class RocketEmitter protected constructor(socket: SocketBase) {
    protected var socket = socket
    /**
     * Requests parked while the socket is connecting, drained by retryBuffered.
     */
    private val buffer: MutableList<RequestBuilder> = ArrayList()

    fun emit(rocket: RequestBuilder) {
        rocket.start()
        Napier.d("emit rocket: $rocket")
        // DISCONNECTED is checked only on first emit; in later doEmit calls a state that is
        // neither connected nor connecting sends nothing, and the request stays pending until its
        // total timeout.
        if (this.socket.connectionState == ConnectState.DISCONNECTED) {
            rocket.fail(
                RequestBuilder.Response(
                    ResultCode.DISCONNECTED.code,
                    ResultCode.DISCONNECTED.message
                )
            )
            return
        }

        doEmit(rocket)
    }



    private fun doEmit(rocket: RequestBuilder) {
        // Stops resends of a request already completed by an ack, the total timeout or an earlier
        // failure.
        if(rocket.isComplete()){
            Napier.d("rocket: $rocket is complete")
            return
        }

        val state = socket.connectionState
        if (state == ConnectState.CONNECT_FAILED) {
            // 连接失败
            Napier.d("doEmit rocket: $rocket socket status: $state")
            rocket.fail(
                RequestBuilder.Response(
                    ResultCode.DISCONNECTED.code,
                    ResultCode.DISCONNECTED.message
                )
            )
            return
        }
        Napier.d("doEmit rocket: $rocket socket status: $state")
        if (state.isConnected()) {
            Napier.d("socket connected, emit rocket: $rocket")
            //已连接

            if (isPermitted(rocket)) {
                // Each attempt gets its own timer, and the ack cancels only that one. For example,
                // with singleTimeout 3000 and totalTimeout 10000 and no acks, it sends at about 0,
                // 3, 6 and 9 seconds and fails at 10.
                val scheduler = DelayedTask()
                scheduler.schedule(rocket.singleTimeout.toLong()) {
                    Napier.d(message = RetryMessage)
                    doEmit(rocket)
                }

                if (rocket.isUnique()) {
                    // Only unique requests carry the retried count in their params.
                    rocket.markRetried()
                }

                // An ack from any attempt completes the request; acks from later attempts are
                // ignored through the complete flag.
                socket.asSocketClient().emitWithAck(rocket.name, rocket.params) {
                    Napier.d("接收到ack返回")
                    scheduler.cancel()
                    doAck(rocket, it)
                }
                rocket.incrementRetryCount()
            } else {//无权限
                rocket.fail(
                    RequestBuilder.Response(
                        ResultCode.FORBIDDEN.code,
                        ResultCode.FORBIDDEN.message
                    )
                )
            }

        } else if (state.isConnecting()) {
            //连接中
            buffer.add(rocket)
            Napier.d("socket connecting, added rocket to buffer $rocket")
        }

    }

    private fun doAck(rocket: RequestBuilder, ack: Any?) {
        Napier.d("doAck rocket: $rocket ack: $ack")
        // The ack must be a JsonObject; any other type throws a ClassCastException here.
        val json = ack as JsonObject
        val code = json["code"]?.jsonPrimitive?.int ?: 0
        val resultCode = json["resultCode"]?.jsonPrimitive?.int ?: 0
        // Missing fields read as 0, and either field equal to 200 counts as success: {"code":200}
        // succeeds with Response(0, json).
        if (resultCode == 200 || code == 200) {
            rocket.succeed(RequestBuilder.Response(resultCode, json))
        } else {
            rocket.fail(RequestBuilder.Response(resultCode, json))
        }
    }

    private fun isPermitted(rocket: RequestBuilder): Boolean {
        val socketPermissions: List<Permission> = socket.permissions
        // An empty permission list allows every request; otherwise the request's single permission
        // must be listed, and NONE is no exception.
        return if (socketPermissions.isEmpty()) true else socketPermissions.contains(rocket.permission)
    }

    fun retryBuffered() {
        Napier.d("before retry emit buffer size: ${buffer.size} content: $buffer")
        val iterator = buffer.iterator()
        // Each request is removed before doEmit, which decides again by the current state.
        while (iterator.hasNext()) {
            val rocket = iterator.next()
            iterator.remove()
            doEmit(rocket)
        }
        Napier.d("after retry emit buffer size: ${buffer.size} content: $buffer")
    }
}
