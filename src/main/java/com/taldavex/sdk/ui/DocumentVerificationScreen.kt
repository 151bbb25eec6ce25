package com.taldavex.sdk.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.taldavex.common.Logger
import com.taldavex.sdk.utils.getActivity
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.PassportScanNFC
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import passport.PassportData

internal fun NavGraphBuilder.addDocumentVerificationRoute(
    selfModifier: SelfModifier,
    navController: NavController,
    routes: DocumentRoute,
    isDevMode: () -> Boolean,
) {
    // The scan timer only runs after onScanAnother starts it; reading success, failure or leaving
    // the screen stops it.
    composable(routes.documentVerification) {
        WindowBarColor(
            statusColor = selfModifier.color.backgroundPrimary,
            navColor = selfModifier.color.backgroundPrimary
        )

        val activity = LocalContext.current.getActivity()

        var timeout by remember { mutableStateOf(false) }
        var timeoutClock by remember { mutableIntStateOf(0) }

        val timerActive = Ref.BooleanRef()

        // Counts seconds while the timer is active and flags a timeout after 300 of them
        suspend fun startTimeout() {
            // The flag is checked only between ticks, so clearing it ends the loop after the
            // current one-second delay.
            while (timerActive.element) {
                delay(1.seconds)

                timeoutClock += 1

                // 300 one-second ticks is five minutes; the clock resets so the loop can flag
                // another timeout while still active.
                if (timeoutClock >= 300) {
                    timeout = true
                    timeoutClock = 0
                }
            }
        }

        suspend fun startScan() {
            if (activity == null) return

            // mrzInfo!! holds because startScan is only reached from the screen shown when mrzInfo
            // is not null.
            startReadingNFC(
                activity,
                mrzInfo!!,
                handler = { passportData: PassportData?, exc: Exception? ->
                    disableNFC(activity)

                    timerActive.element = false
                    timeoutClock = 0

                    if (passportData == null) {
                        // A failed read is treated like a timeout, since timeout also drives
                        // isEnabled on the scan screen.
                        timeout = true
                    } else {
                        passport = passportData

                        Logger.d("read passport successfully $passport")
                        // NavController must be used on the main thread.
                        documentFlowScope.launch(Dispatchers.Main) {
                            navController.navigate(routes.documentVerifying)
                        }
                    }
                }
            )
        }

        if (mrzInfo != null) {
            val lifecycleOwner = LocalLifecycleOwner.current

            // Open NFC scanning screen
            PassportScanNFC(
                modifier = selfModifier,
                isEnabled = timeout,
                onBack = {
                    navController.popBackStack()
                },
                onScanAnother = {
                    // Restart NFC session
                    documentFlowScope.launch {
                        // In dev mode no NFC session starts; only the timer runs.
                        if (!isDevMode()) {
                            startScan()
                        }
                    }
                    documentFlowScope.launch {
                        timerActive.element = true
                        startTimeout()
                    }
                },
                onGetHelp = {
                    timeout = false
                },
                onTrySelfie = {
                    Logger.d("go to document scan verify")
                    navController.navigate(routes.documentVerifying)
                }
            )

            LaunchedEffect(lifecycleOwner) {
            }

            DisposableEffect(lifecycleOwner) {
                // Leaving the screen turns NFC off and stops the timer.
                onDispose {
                    if (activity != null) {
                        disableNFC(activity)
                    }

                    timerActive.element = false
                    timeoutClock = 0
                }
            }
        }
    }
}
