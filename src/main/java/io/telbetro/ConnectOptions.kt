/*
 * Mutable set of optional connection settings; every field starts as null.
 */
package io.telbetro

class ConnectOptions {
    var id: String? = null
    var data: Map<String, String>? = null
    var otp: String? = null
}
