/*
 * Helpers for text, bitmaps, cache files, context lookup and the back stack; each popping helper
 * logs the route, pops, then tests the new top, so it pops at least once.
 */
@file:JvmName("ExtensionsKt")

package com.taldavex.sdk.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.intl.Locale
import androidx.navigation.NavController
import com.taldavex.sdk.SelfSDK
import java.io.ByteArrayOutputStream
import java.io.File

@Keep
fun String.capitalizeWords(): String = split(" ").joinToString(" ") {
    it.lowercase().capitalize(Locale.current)
}

@Keep
fun Bitmap.toByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    // PNG is lossless, so the quality value is ignored.
    compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
}

fun Context.getTemporalFile(extension: String): File {
    // Two calls in the same millisecond with the same extension name the same file.
    val imageName = "android_"+System.currentTimeMillis()+"."+extension
    return File(externalCacheDir, imageName)
}

/**
 * Follows baseContext through wrappers and returns null once a context that is neither kind is
 * reached.
 */
@Keep
fun Context.getActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

// Pops entries as long as the current route starts with the prefix.
@Keep
fun NavController.popBackStackWithPrefix(prefix: String) {
    while (true) {
        SelfSDK.logDebug("pop route: ${currentDestination?.route}")
        popBackStack()
        // A null route also ends the loop, since the test needs true.
        if (currentDestination?.route?.startsWith(prefix) != true) return
    }
}

// Pops entries until the current route starts with the prefix or the stack is empty.
@Keep
fun NavController.popBackStackUntilPrefix(prefix: String) {
    while (true) {
        SelfSDK.logDebug("pop route: ${currentDestination?.route}")
        popBackStack()
        // An emptied stack ends the loop before the prefix test.
        if (currentDestination == null) return
        if (currentDestination?.route?.startsWith(prefix) == true) return

    }
}

@Keep
fun NavController.popAllBackStacks() {
    do {
        SelfSDK.logDebug("pop route: ${currentDestination?.route}")
        popBackStack()
    } while (currentDestination != null)
}
