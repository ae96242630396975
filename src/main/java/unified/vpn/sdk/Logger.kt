/*
 * Writes throwables to Android's error log under one fixed tag, with message and stack trace.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {
    fun error(e: Throwable) {
        Log.e(tag, e.message, e)
    }

    companion object {
        @JvmStatic
        fun create(tag: String): Logger = Logger(tag)
    }
}
