package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.sdk.SelfSDK
import com.taldavex.ui.document.PassportScanNFC
import com.taldavex.ui.theme.SelfModifier
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scan screen; a successful read is stored in the shared passport value and moves on to the
 * details route.
 */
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
        ScreenBackground(modifier = selfModifier, color = selfModifier.color.backgroundPrimary)

        var showError by remember { mutableStateOf(false) }

        var totalSeconds by remember { mutableIntStateOf(0) }

        // Not remembered: a fresh flag on every composition.
        var timeoutCheck = false

        // The flag is checked only after each one-second delay, so one more second may be counted
        // after it is cleared.
        suspend fun startTimeout() {
            while (timeoutCheck) {
                delay(1.seconds)

                totalSeconds += 1

                // After 300 seconds without a read, show the error and restart the count.
                if (totalSeconds >= 300) {
                    showError = true
                    totalSeconds = 0
                }
            }
        }

        suspend fun startScan() {
            // Only reached from onRescan, which exists only while mrzInfo is non-null.
            startReadingNFC(activity, mrzInfo!!) { passport, exception ->
                disableNFC(activity)

                // Stopping the count on any result, success or failure, keeps a late tick from
                // raising the timeout error over a finished read.
                timeoutCheck = false
                totalSeconds = 0

                if (passport == null) {
                    showError = true
                } else {
                    com.taldavex.sdk.ui.passport = passport

                    SelfSDK.logDebug("read passport successfully $passport")

                    // NavController must be driven from the main thread, so navigation is posted
                    // there instead of run inside the read callback.
                    passportFlowScope.launch(Dispatchers.Main) {
                        navController.navigate(routes.passportDetails)
                    }
                }
            }
        }

        if (mrzInfo != null) {
            val lifecycleOwner = LocalLifecycleOwner.current

            val selfModifier = selfModifier

            PassportScanNFC(
                modifier = selfModifier,
                showError = showError,
                onTryAgain = {
                    navController.popBackStack()
                },
                onRescan = {
                    passportFlowScope.launch {
                        // With isDev set, no NFC read happens: the flow closes through startRoute
                        // and the caller gets a null error.
                        if (isDev) {
                            navController.popBackStack(startRoute, true)
                            callback.invoke(null)
                        } else {
                            startScan()
                        }
                    }

                    passportFlowScope.launch {
                        // Set before the loop, since startTimeout returns at once while the flag
                        // is false.
                        timeoutCheck = true
                        startTimeout()
                    }
                },
                onDismiss = {
                    showError = false
                },
                onExceed = { navController.navigate(routes.passportError) }
            )

            // Clears any earlier result so details never show a stale passport.
            LaunchedEffect(lifecycleOwner) {
                passport = null
            }

            DisposableEffect(lifecycleOwner) {
                // Leaving the screen turns NFC off and ends the timeout loop.
                onDispose {
                    disableNFC(activity)
                    timeoutCheck = false
                    totalSeconds = 0
                }
            }
        }
    }
}
