package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts passport scanning.
 * In dev mode, navigates straight to verification on the main dispatcher.
 * Otherwise, starts the NFC scan.
 */
class PassportScanStart(
    private val isDevMode: Boolean,
    private val navController: NavController,
    private val activity: Activity,
    private val isEnableTimeout: Ref.BooleanRef,
    private val timeoutTicks: MutableIntState,
    private val isError: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // Dev mode skips NFC entirely and ignores the timeout and error state; no earlier chip read
        // is verified.
        if (isDevMode) {
            passport = null
            // NavController must be used on the main thread, and this suspend function may run
            // elsewhere.
            withContext(Dispatchers.Main) { navController.navigate("passport_verification") }
        } else {
            // Receives the same timeout flag, tick counter and error state that the timeout and
            // dispose code use.
            startScan(activity, isEnableTimeout, timeoutTicks, isError) { PassportScanNavigation(navController)() }
        }
    }
}
