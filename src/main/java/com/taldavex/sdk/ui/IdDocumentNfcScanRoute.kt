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
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.common.Logger
import com.taldavex.sdk.utils.getActivity
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.IDDocumentScanNFC
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the NFC chip-reading step of the document flow and ties the scan and its timeout to this
 * screen's lifetime.
 */
internal class IdDocumentNfcScanRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        WindowBarColor(
            selfModifier.color.backgroundPrimary,
            selfModifier.color.backgroundPrimary
        )

        val activity = LocalContext.current.getActivity()

        // scanning document using NFC
        val isScanError = remember { mutableStateOf(false) }
        // Counts seconds of the current scan. It goes back to 0 on every read result and when the
        // screen is disposed.
        val timeoutTicks = remember { mutableIntStateOf(0) }

        // The scan and timeout coroutines share this flag, and either side clears it to end the
        // timeout loop.
        val isScanning = remember { Ref.BooleanRef() }

        // The NFC screen is only shown once MRZ data is available.
        if (mrzInfo != null || !mrzString.isNullOrEmpty()) {
            val lifecycleOwner = LocalLifecycleOwner.current

            IDDocumentScanNFC(
                selfModifier = selfModifier,
                isError = isScanError.value,
                onStart = {
                    navController.popBackStack()
                },
                onRetryScan = {
                    // start scanning the ID document
                    documentFlowScope.launch {
                        DocumentScanStarter(
                            activity,
                            isScanning,
                            timeoutTicks,
                            isScanError,
                            navController,
                            routes
                        )()
                    }

                    // start counting for the time out of the scanning
                    documentFlowScope.launch {
                        DocumentTimeoutStarter(
                            isScanning,
                            timeoutTicks,
                            isScanError,
                        )()
                    }
                },
                onHandleOverTime = {
                    isScanError.value = false
                },
                onFailScanning = {
                    navController.navigate(routes.documentVerifying)
                }
            )

            LaunchedEffect(lifecycleOwner) {
                documentIdle()
            }

            // Clearing the flag and counter ends a running timeout loop once the screen leaves
            // composition, and reading stops.
            DisposableEffect(lifecycleOwner) {
                DocumentDisposeEffect(activity, isScanning, timeoutTicks)
            }
        }
    }
}

/**
 * Counts the seconds of a chip read while [isEnableTimeout] is set; after 300 of them the error
 * state is raised and the count starts over.
 */
internal suspend fun startTimeout(
    isEnableTimeout: Ref.BooleanRef,
    timeoutTicks: MutableIntState,
    isError: MutableState<Boolean>,
) {
    // The flag is only checked after each one-second delay, so one more tick can land after
    // scanning stops.
    while (isEnableTimeout.element) {
        delay(1.seconds)
        timeoutTicks.intValue = timeoutTicks.intValue + 1
        // After 300 one-second ticks (about five minutes), the error state is raised and the
        // count starts over.
        if (timeoutTicks.intValue >= 300) {
            isError.value = true
            timeoutTicks.intValue = 0
        }
    }
}

/**
 * Reads the chip of the document whose MRZ is in mrzInfo. A read stores passport and runs [onRead]
 * on the main thread; a failed one raises the error state. Either ends the timeout.
 */
internal suspend fun startScan(
    activity: Activity?,
    isEnableTimeout: Ref.BooleanRef,
    timeoutTicks: MutableIntState,
    isError: MutableState<Boolean>,
    onRead: suspend () -> Unit,
) {
    activity?.let {
        startReadingNFC(
            activity = it,
            mrzInfo = mrzInfo!!,
        ) { passportData, exception ->
            disableNFC(it)

            isEnableTimeout.element = false
            timeoutTicks.intValue = 0

            // No data means the read failed, so the error state is shown instead of moving on.
            if (passportData == null) {
                isError.value = true
                return@startReadingNFC
            }

            passport = passportData
            Logger.d("read document successfully")

            // Navigation has to run on the main thread.
            documentFlowScope.launch(Dispatchers.Main) {
                onRead()
            }
        }
    }
}
