package io.telbetro

open class TelbeTroEventListener {
    /**
     * Both callbacks do nothing, so subclasses override only what they need.
     */
    open fun onSuccess(data: GResult<*>){
        // Do nothing
    }

    open fun onFailed(error: GResult<*>) {
        // Do nothing
    }

}
