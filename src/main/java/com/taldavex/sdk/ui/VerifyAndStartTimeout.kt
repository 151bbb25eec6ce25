/*
 * Runs document verification and then starts the timeout, one after the other within a single
 * suspend call.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.taldavex.sdk.models.Account

internal suspend fun verifyAndStartTimeout(
    account: () -> Account,
    isSuccess: MutableState<Boolean>,
    isContinueEnabled: MutableState<Boolean>,
    navController: NavController,
    routes: DocumentRoute,
    timeoutTicks: MutableIntState
) {
    verifyDocument(account, isSuccess, isContinueEnabled, navController, routes)
    // Reached only after verifyDocument returns, with the same navigation controller and routes.
    startTimeout(timeoutTicks, navController, routes)
}
