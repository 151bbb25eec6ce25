package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.isTraceInProgress
import androidx.navigation.NavBackStackEntry
import kotlin.jvm.internal.Intrinsics

// Null-checks the scope and the entry, reporting them under the given parameter names,
// then tells whether composition tracing is running.
fun isTransitionTraced(
    animatedScope: AnimatedContentScope?,
    traceName: String,
    oldEntry: NavBackStackEntry?,
    entryName: String
): Boolean {
    // These throw, naming traceName or entryName, when the scope or entry is null, before tracing
    // is checked.
    Intrinsics.checkNotNullParameter(animatedScope, traceName)
    Intrinsics.checkNotNullParameter(oldEntry, entryName)
    if (isTraceInProgress()) return true
    return false
}
