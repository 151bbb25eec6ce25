/*
 * Calls verify, then counts one-second ticks in the shared counter and, once the count reaches 60,
 * sends navigation to the document failed route.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.taldavex.sdk.models.Account
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun verifyIdDocumentWithTimeout(
    account: () -> Account,
    navController: NavController,
    routes: DocumentRoute,
    isError: MutableState<Boolean>,
    timeoutTicks: MutableIntState,
) {
    verify(
        account,
        navController,
        routes,
        isError,
    )

    // Starting from 0 this waits about 60 seconds; a count already at 60 or more skips the wait.
    while (timeoutTicks.intValue < 60) {
        delay(1.seconds)
        timeoutTicks.intValue = timeoutTicks.value + 1
    }

    // Navigation is switched to the main dispatcher before changing routes.
    withContext(Dispatchers.Main) {
        navController.navigate(routes.documentFailed)
    }
}
