package com.taldavex.sdk.ui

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
import com.taldavex.sdk.models.Account
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.DocumentVerifying
import com.taldavex.ui.theme.SelfModifier
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DocumentVerifyingScreen(
    private val selfModifier: SelfModifier,
    private val account: () -> Account,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        WindowBarColor(
            selfModifier.color.backgroundPrimary,
            selfModifier.color.backgroundPrimary,
        )

        val lifecycleOwner = LocalLifecycleOwner.current
        val isContinueEnabled = remember { mutableStateOf(false) }
        val isSuccess = remember { mutableStateOf(true) }
        // Kept across recompositions, so a restarted effect resumes counting from the current
        // value instead of from zero.
        val timer = remember { mutableIntStateOf(0) }
        DocumentVerifying(
            selfModifier,
            isContinueEnabled.value,
            {},
            {},
        )

        // Keyed on the lifecycle owner, so a new owner restarts both steps. The timer loop is
        // cancelled when this leaves composition, but the verification job lives in
        // documentFlowScope and keeps running.
        LaunchedEffect(lifecycleOwner) {
            // verifyDocument only launches a job and returns at once, so the timeout starts
            // counting alongside the verification rather than after it.
            verifyAndStartTimeout(account, isSuccess, isContinueEnabled, navController, routes, timer)
        }
        DisposableEffect(lifecycleOwner) {
            onDispose {}
        }
    }
}

    internal fun verifyDocument(
        account: () -> Account,
        isSuccess: MutableState<Boolean>,
        isContinueEnabled: MutableState<Boolean>,
        navController: NavController,
        routes: DocumentRoute,
    ) {
        // The check runs on the IO dispatcher, and each callback branch posts its navigation back
        // to Main, where NavController must be used.
        documentFlowScope.launch(Dispatchers.IO) {
            verifyDocumentWithoutChip(account(), frontImage, backImage, selfieImage) { e ->
                isSuccess.value = e == null
                isContinueEnabled.value = true
                if (e == null) {
                    documentFlowScope.launch(Dispatchers.Main) {
                        navController.navigate(routes.documentSuccess)
                    }
                } else {
                    documentFlowScope.launch(Dispatchers.Main) {
                        navController.navigate(routes.documentFailed)
                    }
                }
            }
        }
    }

    // Counts seconds and navigates to the failure route once 60 have passed.
    internal suspend fun startTimeout(
        timer: MutableIntState,
        navController: NavController,
        routes: DocumentRoute,
    ) {
        // Sixty one-second delays take at least 60 s, and can take longer if delays drift.
        while (timer.intValue < 60) {
            delay(1.seconds)
            timer.intValue = timer.intValue + 1
        }
        withContext(Dispatchers.Main) {
            navController.navigate(routes.documentFailed)
        }
    }
