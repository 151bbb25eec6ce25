/*
 * Hosts the passport verification screen and drives verification from it. The composable shows
 * PassportVerification and keeps remembered flags. On first composition for a lifecycle owner, it
 * hands those flags to DocumentVerifyTimeout together with the account, dev-mode, navigation and
 * route inputs. The top-level verify function launches the check on documentFlowScope and sets
 * isVerifyCompletion when the check reports back. It then navigates to the success or failure
 * route on the main thread. Retry calls verify again with the same completion flag.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

import com.taldavex.common.Logger
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.models.Account
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.PassportVerification
import com.taldavex.ui.theme.SelfModifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Account and dev mode are lambdas, so each verification reads their current values at call time
 * rather than values captured at construction.
 */
internal class DocumentVerificationContent(
    private val selfModifier: SelfModifier,
    private val account: () -> Account,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val isDevMode: () -> Boolean
) {

    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val theme = selfModifier.color
        WindowBarColor(theme.backgroundPrimary, theme.backgroundPrimary)

        val lifecycleOwner = LocalLifecycleOwner.current

        // remember keeps these flags across recompositions; they reset only when the screen leaves
        // composition.
        val isProcessing = remember { mutableStateOf(false) }
        val isVerifyCompletion = remember { mutableStateOf(false) }

        // Cancel goes straight to the documentFailed route without verifying; retry clears
        // isProcessing before verifying again.
        PassportVerification(
            selfModifier = selfModifier,
            isError = isProcessing.value,
            onBack = {},
            onRetry = {
                isProcessing.value = false
                verify(
                    isDevMode = isDevMode,
                    account = account,
                    isVerifyCompletion = isVerifyCompletion,
                    navController = navController,
                    routes = routes
                )
            },
            onCancel = {
                navController.navigate(routes.documentFailed)
            }
        )

        // Remembered so DocumentVerifyTimeout can update them as state shared across
        // recompositions.
        val timeoutTicks = remember { mutableIntStateOf(0) }
        val isVerifyCalled = remember { mutableStateOf(false) }

        // Runs once per lifecycle owner. Verification is started once, and the timeout counts
        // alongside it.
        LaunchedEffect(key1 = lifecycleOwner) {
            DocumentVerifyTimeout(
                isVerifyCalled,
                isDevMode,
                account,
                isVerifyCompletion,
                navController,
                routes,
                timeoutTicks
            ).run()
        }

        // The block's value is the DisposableEffectResult from DocumentVerificationDisposable,
        // disposed when the lifecycle owner changes or the screen leaves composition.
        DisposableEffect(key1 = lifecycleOwner) {
            DocumentVerificationDisposable()
        }
    }
}

// Verifies the scanned passport; without a passport, falls back to the dev verification in dev mode.
internal fun verify(
        isDevMode: () -> Boolean,
        account: () -> Account,
        isVerifyCompletion: MutableState<Boolean>,
        navController: NavController,
        routes: DocumentRoute
    ) {
        Logger.d("is passport not null ${passport != null}")

        // Branches are checked in order, so a scanned passport wins even in dev mode; with no
        // passport and dev mode off, nothing is launched and isVerifyCompletion stays false.
        when {
            passport != null -> {
                documentFlowScope.launch(Dispatchers.IO) {
                    with(account()) {
                        // passport is read again inside the coroutine, so the !! relies on it
                        // still being set then; a missing MRZ is passed as an empty string.
                        verifyPassport(account = this, passport = passport!!, selfieImageBits = selfieImage, mrzString = mrzInfo?.toString() ?: "") { error ->
                            isVerifyCompletion.value = true
                            // Completion is flagged before the error check, so it turns true on
                            // both success and failure.
                            when (error) {
                                null -> {
                                    // NavController must be used on the main thread, so navigation
                                    // is launched on Dispatchers.Main.
                                    documentFlowScope.launch(Dispatchers.Main) {
                                        DocumentVerifySuccessNavigation(navController, routes).navigate()
                                    }
                                }

                                else -> {
                                    SelfSDK.logDebug(error.stackTraceToString())
                                    documentFlowScope.launch(Dispatchers.Main) {
                                        DocumentVerifyFailureNavigation(navController, routes).navigate()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            isDevMode() -> {
                documentFlowScope.launch(Dispatchers.IO) {
                    with(account()) {
                        // Same completion and navigation handling as the passport branch, without
                        // passport data.
                        verifyDev(account = this, selfieImageBits = selfieImage, mrzString = mrzInfo?.toString() ?: "") { error ->
                            isVerifyCompletion.value = true
                            when (error) {
                                null -> {
                                    documentFlowScope.launch(Dispatchers.Main) {
                                        DocumentVerifySuccessNavigation(navController, routes).navigate()
                                    }
                                }

                                else -> {
                                    SelfSDK.logDebug(error.stackTraceToString())
                                    documentFlowScope.launch(Dispatchers.Main) {
                                        DocumentVerifyFailureNavigation(navController, routes).navigate()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }
