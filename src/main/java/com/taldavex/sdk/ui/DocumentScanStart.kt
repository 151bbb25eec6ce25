/*
 * In dev mode, this starts the document step by going straight to passport verification. Otherwise
 * it passes the activity and timeout state to startScan, with a callback that opens verification.
 */
package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun documentScanStart(
    isDevMode: () -> Boolean,
    navController: NavController,
    routes: DocumentRoute,
    activity: ComponentActivity?,
    isEnableTimeout: Ref.BooleanRef,
    timeoutTicks: MutableIntState,
    isError: MutableState<Boolean>,
) {
    if (isDevMode()) {
        // NavController must be driven from the main thread, so the dev branch switches
        // dispatchers before navigating.
        withContext(Dispatchers.Main) {
            navController.navigate(routes.passportVerification)
        }
    } else {
        startScan(activity, isEnableTimeout, timeoutTicks, isError) { openPassportVerification(navController, routes) }
    }
}
