/*
 * Shows the NFC scan screen and ties the passport read to the screen's lifetime. Remembered state,
 * made up of an error flag, a seconds counter and a shared boolean ref, goes to the scan and
 * timeout coroutines started on each rescan and to the cleanup run on dispose. Only the background
 * is drawn until mrzInfo is set.
 */
package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportScanNFC
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class ReadPassportScanRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: PassportRoute,
    private val isDev: Boolean,
    private val startRoute: String,
    private val callback: (java.lang.Exception?) -> Unit,
    private val activity: Activity,
) {

    @Composable
    @androidx.compose.ui.UiComposable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ScreenBackground(selfModifier = selfModifier, color = selfModifier.color.backgroundPrimary)

        // The screen reads it, the scan and timeout coroutines it is passed to write it, and
        // onDismiss clears it.
        val showError = remember { mutableStateOf(false) }

        val totalSeconds = remember { mutableIntStateOf(0) }

        // Remembered, so the read, the timeout loop and the dispose share one flag.
        val timeoutCheck = remember { Ref.BooleanRef() }

        // Without mrzInfo neither effect starts, so passport is left as it is.
        if (mrzInfo != null) {
            val lifecycleOwner = LocalLifecycleOwner.current

            val selfModifier = selfModifier

            // onTryAgain pops only the top entry, while onExceed navigates forward to the error
            // route.
            PassportScanNFC(
                modifier = selfModifier,
                showError = showError.value,
                onTryAgain = {
                    navController.popBackStack()
                },
                onRescan = {
                    passportFlowScope.launch {
                        // Runs concurrently with the timeout launch below; the two coordinate only
                        // through timeoutCheck, totalSeconds and showError.
                        launchPassportScan(
                            isDev, navController, startRoute, callback, activity,
                            timeoutCheck, totalSeconds, showError, routes,
                        )
                    }

                    passportFlowScope.launch {
                        enableScanTimeout(timeoutCheck, totalSeconds, showError)
                    }
                },
                onDismiss = {
                    showError.value = false
                },
                onExceed = { navController.navigate(routes.passportError) }
            )

            // Keyed on lifecycleOwner, so it runs on entering composition and again only if the
            // owner changes; passport is emptied first so that a value from an earlier read does
            // not remain.
            LaunchedEffect(lifecycleOwner) {
                passport = null
                passportNoOp()
            }

            // Its cleanup runs when this screen leaves composition or when the owner changes.
            DisposableEffect(lifecycleOwner) {
                PassportNfcDisposable(activity, timeoutCheck, totalSeconds)
            }
        }
    }
}
