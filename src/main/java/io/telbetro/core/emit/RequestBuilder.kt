/*
 * Holds one request: the setters return this for chaining, start stamps the time and arms the
 * total timeout, and succeed or fail delivers a result to the callback at most once. name, params
 * and callBack are lateinit and toString reads all three, so they must be set before RocketEmitter
 * logs the request.
 */
package io.telbetro.core.emit

import io.telbetro.core.Permission
import io.telbetro.core.ResultCode
import io.telbetro.util.DelayedTask

import java.util.UUID

class RequestBuilder : Comparable<RequestBuilder>{
    private lateinit var uuid:String
    lateinit var name:String
        private set
    lateinit var params:MutableMap<String,Any>
        private set
    var permission:Permission = Permission.NONE
        private set
    private var unique = false
    private var retryCount = 0
    private var startTime:Long = 0
    /**
     * How long one send attempt waits for an ack before RocketEmitter sends again.
     */
    var singleTimeout = 0
        private set
    /**
     * Deadline counted from start for the whole request, across all resends.
     */
    private var totalTimeout = 0
    /**
     * Set by finish, and checked by succeed and fail so that only the first outcome reaches the
     * callback.
     */
    private var complete = false
    private lateinit var callBack:ResponseCallback<Any>

    init {
        this.generateUuid()
    }

    fun isComplete():Boolean{
        return this.complete
    }

    private fun generateUuid():RequestBuilder{
        this.uuid = UUID.randomUUID().toString()
        return this
    }

    fun setName(name:String):RequestBuilder{
        this.name = name
        return this
    }

    fun setParams(params:MutableMap<String,Any>):RequestBuilder{
        this.params = params
        return this
    }

    fun setPermission(permission:Permission):RequestBuilder{
        this.permission = permission
        return this
    }

    fun setUnique(unique:Boolean):RequestBuilder{
        this.unique = unique
        return this
    }

    fun incrementRetryCount():RequestBuilder{
        this.retryCount++
        return this
    }

    fun isUnique():Boolean{
        return this.unique
    }

    fun setSingleTimeout(singleTimeout:Int):RequestBuilder{
        this.singleTimeout = singleTimeout
        return this
    }

    fun setTotalTimeout(totalTimeout:Int):RequestBuilder{
        this.totalTimeout = totalTimeout
        return this
    }

    fun setCallback(callBack:ResponseCallback<Any>):RequestBuilder{
        this.callBack = callBack
        return this
    }

    fun succeed(data:Response<Any>){
        if (!this.complete){
            // finish runs before the callback, so the timer is cancelled and any re-entrant
            // succeed or fail is ignored.
            this.finish()
            this.callBack.onSuccess(data)
        }
    }

    fun fail(data:Response<Any>){
        if(!this.complete){
            this.finish()
            this.callBack.onError(data)
        }
    }

    fun start(){
        // RocketEmitter.emit calls this once; its resends do not call it again, so the total
        // timeout keeps running from the first send.
        this.startTime = System.currentTimeMillis()
        this.startTimeout()
    }

    private fun finish(){
        this.complete = true
        this.timer.cancel()
    }

    private val timer = DelayedTask()
    private fun startTimeout(){
        // When the deadline passes without a result, the request fails with TIME_OUT's code and
        // message as data.
        this.timer.schedule(this.totalTimeout.toLong()) {
            if(!this.isComplete()){
                this.fail(Response<Any>(ResultCode.TIME_OUT.code,ResultCode.TIME_OUT.message))
            }
        }

    }

    fun markRetried(){
        // Writes the attempt count into params; RocketEmitter calls this before
        // incrementRetryCount, so the first send carries 0 and the second carries 1.
        this.params["retried"] = this.retryCount
    }

    override fun compareTo(other: RequestBuilder): Int {
        // Orders requests by start time, earliest first.
        return (this.startTime).compareTo((other.startTime))
    }

    override fun toString(): String {
        return "Rocket{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", params=" + params +
                ", permission=" + permission +
                ", unique=" + unique +
                ", retried=" + retryCount +
                ", startTime=" + startTime +
                ", singleTimeout=" + singleTimeout +
                ", totalTimeout=" + totalTimeout +
                ", complete=" + complete +
                ", callBack=" + callBack +
                '}'
    }
    /**
     * Both callbacks default to doing nothing, so a subclass overrides only the outcomes it needs.
     */
    abstract class ResponseCallback<T> {
        open fun onSuccess(data: Response<T>){
            //do nothing
        }
        open fun onError(error: Response<T>) {
            //do nothing
        }
    }

    class Response<T>(val code:Int, val data:T)
}
