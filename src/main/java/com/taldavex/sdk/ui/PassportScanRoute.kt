package com.taldavex.sdk.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportScanNFC
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Screen that reads the passport chip over NFC using the stored mrzInfo, with a seconds counter
 * running beside the read.
 */
class PassportScanRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val isDevMode: Boolean,
    private val activity: Activity,
) {
    companion object {
        // Counts seconds while scanning and flags an error once 300 seconds have passed
        private suspend fun startTimeout(ref: Ref.BooleanRef, state: MutableIntState, state1: MutableState<Boolean>) {
            // Runs only while the flag is true; the read callback clears it, which ends this loop.
            while (ref.element) {
                delay(1.seconds)
                state.intValue++
                if (state.intValue >= 300) {
                    state1.value = true
                    // Resetting to 0 restarts the 300-second window while the flag stays set.
                    state.intValue = 0
                }
            }
        }

        private suspend fun startScan(activity: Activity, ref: Ref.BooleanRef, state: MutableIntState, state1: MutableState<Boolean>, controller: NavController) {
            startReadingNFC(
                activity, mrzInfo!!
            ) { passport_, _ ->
                disableNFC(activity)
                // Clearing the flag and counter stops the timeout loop once a read ends.
                ref.element = false
                state.intValue = 0
                // A null result sets the same state the timeout sets.
                if (passport_ == null) {
                    state1.value = true
                } else {
                    passport = passport_
                    // NavController calls must run on the main thread.
                    passportFlowScope.launch(Dispatchers.Main) {
                        onPassportScanned(controller)
                    }
                }
            }
        }
    }

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        val showLoading = remember { mutableStateOf(false) }
        val td = remember { mutableIntStateOf(0) }
        val report = Ref.BooleanRef()
        mrzInfo?.let { mrzInfo ->
            val lifecycleOwner= LocalLifecycleOwner.current
            PassportScanNFC(
                selfModifier, showLoading.value,
                back = {
                    navController.navigateUp()
                },
                startProcess = {
                    passportFlowScope.launch { startScan(activity, report, td, showLoading, navController) }
                    passportFlowScope.launch { startTimeout(report, td, showLoading) }
                },
                stopProcess = {
                    showLoading.value = false
                },
                error = {
                    navController.navigate("passport_error")
                }
            )

            LaunchedEffect(lifecycleOwner) {

            }

            DisposableEffect(lifecycleOwner) {

                // Turns NFC off when the screen leaves composition or lifecycleOwner changes.
                onDispose {
                    disableNFC(activity)
                }
            }
        }
    }
}
