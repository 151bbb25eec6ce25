/*
 * Composable screen that shows the passport chip-reading view once mrzInfo is available and ties
 * its callbacks to navigation and to coroutines on documentFlowScope. Three remembered holders are
 * shared by the scan coroutine, the timeout coroutine and the disposable: the timeout flag, which
 * drives showError; the clock counter; and the timerActive flag. Try again pops back, dismiss
 * clears the error, and exceeding moves on to the verifying route.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.common.Logger
import com.taldavex.sdk.utils.getActivity
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.PassportScanNFC
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Reads the passport's chip. The scan timer only runs after onRescan starts it; reading success,
 * failure or leaving the screen stops it.
 */
internal class PassportNFCScanScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isDevMode: () -> Boolean,
) {
    /**
     * As an operator, an instance is called like a composable function.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WindowBarColor(
            statusBarColor = selfModifier.color.backgroundPrimary,
            navigationBarColor = selfModifier.color.backgroundPrimary
        )

        val activity = LocalContext.current.getActivity()

        // A failed read is treated like a timeout: both show the error.
        val timeout = remember { mutableStateOf(false) }
        // Shared counter, kept across recompositions and handed to both coroutines and the
        // disposable.
        val timeoutClock = remember { mutableIntStateOf(0) }

        // A plain mutable holder rather than Compose state, so writes never trigger recomposition;
        // remember keeps one instance for every reader.
        val timerActive = remember { Ref.BooleanRef() }

        // With mrzInfo null, only the bar colours are applied and no effects are registered.
        if (mrzInfo != null) {
            val lifecycleOwner = LocalLifecycleOwner.current

            // Open NFC scanning screen
            PassportScanNFC(
                modifier = selfModifier,
                showError = timeout.value,
                onTryAgain = {
                    navController.popBackStack()
                },
                onRescan = {
                    // Restart NFC session; in dev mode the read is skipped.
                    documentFlowScope.launch {
                        // Runs as its own coroutine, concurrently with the timeout one below.
                        documentScanStart(isDevMode, navController, routes, activity, timerActive, timeoutClock, timeout)
                    }
                    documentFlowScope.launch {
                        documentTimeoutStart(timerActive, timeoutClock, timeout)
                    }
                },
                onDismiss = {
                    timeout.value = false
                },
                onExceed = {
                    Logger.d("go to document scan verify")
                    navController.navigate(routes.documentVerifying)
                }
            )

            LaunchedEffect(lifecycleOwner) {
                // Constructs the action and immediately invokes it.
                DocumentNoOpAction()()
            }

            // The block's result is the DisposableEffectResult whose disposal runs on leaving
            // composition or when lifecycleOwner changes.
            DisposableEffect(lifecycleOwner) {
                DocumentTimeoutDisposable(activity, timerActive, timeoutClock)
            }
        }
    }
}
