/*
 * Reports fixed SDK and library version strings and the JAVA platform type.
 */
package io.telbetro.util

object SdkInfo {
    val sdkVersion: String
        get() = "0.1.12"

    val libVersion: String
        get() = "2.6.5"

    val platformType: PlatformType
        get() = PlatformType.JAVA
}
