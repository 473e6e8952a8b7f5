/*
 * Sends debug and error lines to Android's Log under the caller's own tag.
 */
package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun error(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
