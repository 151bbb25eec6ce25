/*
 * Either ends the passport flow at once or starts an NFC scan, depending on isDev.
 */
package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchPassportScan(
    isDev: Boolean,
    navController: NavController,
    startRoute: String,
    callback: (Exception?) -> Unit,
    activity: Activity,
    isEnableTimeout: Ref.BooleanRef,
    timeoutTicks: MutableIntState,
    isError: MutableState<Boolean>,
    routes: PassportRoute,
) {
    // The dev path skips scanning entirely and reports success with a null exception.
    if (isDev) {
        // Back stack changes and the callback run on the main dispatcher, whatever dispatcher the
        // caller is on.
        withContext(Dispatchers.Main) {
            // Removing all screens of the flow at once, the start route included.
            navController.popBackStack(startRoute, true)
            callback(null)
        }
    } else {
        // The timeout flag, tick count and error state are passed through so startScan shares them
        // with the screen. The trailing lambda opens passport details when startScan invokes it.
        startScan(
            activity,
            isEnableTimeout,
            timeoutTicks,
            isError,
        ) { navigateToPassportDetails(navController, routes) }
    }
}
