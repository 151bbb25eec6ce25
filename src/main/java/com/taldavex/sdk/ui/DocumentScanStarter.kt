/*
 * Bundles the activity, timeout flag, tick counter, error state and navigation objects so that one
 * suspending call passes them to startScan. It also passes a trailing action that navigates to
 * document verification.
 */
package com.taldavex.sdk.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref

internal class DocumentScanStarter(
    private val activity: ComponentActivity?,
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
    private val isError: MutableState<Boolean>,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    suspend operator fun invoke() {
        // The trailing lambda builds a new DocumentScanNavigator each time it runs, so it always
        // uses the current navController and routes.
        startScan(
            activity = activity,
            isEnableTimeout = isEnableTimeout,
            timeoutTicks = timeoutTicks,
            isError = isError,
        ) { DocumentScanNavigator(navController, routes)() }
    }
}
