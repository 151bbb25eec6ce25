// Stand-in for the common library's Logger (not served on Maven Central): debug lines to logcat.
package com.taldavex.common

import android.util.Log

object Logger {
    fun d(message: String) {
        Log.d("Self", message)
    }
}
