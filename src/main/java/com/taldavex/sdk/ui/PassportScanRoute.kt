/*
 * Hosts the NFC passport scan screen, which draws its content only once mrzInfo has been set. A
 * loading flag, a timeout tick counter and a scanning flag are remembered across recompositions.
 * Each rescan launches a scan coroutine and a timeout coroutine that share these values, and the
 * dispose effect reads them as well. Try again navigates up, and exceeding the limit opens
 * passport_error.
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

class PassportScanRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val isDevMode: Boolean,
    private val activity: Activity,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        val showLoading = remember { mutableStateOf(false) }
        val timeoutTicks = remember { mutableIntStateOf(0) }
        // This is a plain Ref, not snapshot state, so changing it never triggers recomposition
        // while the two coroutines share it.
        val isScanning = remember { Ref.BooleanRef() }
        // When mrzInfo is null, only the background is drawn.
        mrzInfo?.let { mrzInfo ->
            val lifecycleOwner= LocalLifecycleOwner.current
            // A rescan starts the scan and the timeout side by side on passportFlowScope, and both
            // get the same flag, counter and loading state.
            PassportScanNFC(
                selfModifier, showLoading.value,
                onTryAgain = {
                    navController.navigateUp()
                },
                onRescan = {
                    passportFlowScope.launch { PassportScanStart(isDevMode, navController, activity, isScanning, timeoutTicks, showLoading)() }
                    passportFlowScope.launch { PassportTimeoutStart(isScanning, timeoutTicks, showLoading)() }
                },
                onDismiss = {
                    showLoading.value = false
                },
                onExceed = {
                    navController.navigate("passport_error")
                }
            )

            // This is keyed on lifecycleOwner, so it runs once on entry and again only if the
            // owner changes.
            LaunchedEffect(lifecycleOwner) {
                PassportEmptyAction()()
            }

            DisposableEffect(lifecycleOwner) {

                // Turns NFC off and resets the timeout when the screen leaves composition or
                // lifecycleOwner changes.
                PassportNfcDisposeEffect(activity, isScanning, timeoutTicks)
            }
        }
    }
}
