/*
 * Suspending entry point that passes every argument unchanged to verify, including isError as a
 * MutableState.
 */
package com.taldavex.sdk.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.taldavex.sdk.models.Account

suspend fun startPassportVerification(isDevMode: Boolean, account: () -> Account, navController: NavController, callback: (Exception?)->Unit, isError: MutableState<Boolean>) {
    verify(isDevMode, account, navController, callback, isError)
}
