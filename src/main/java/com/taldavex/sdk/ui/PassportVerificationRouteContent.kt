/*
 * Shows the passport verification screen, starts verification when it enters composition, and
 * keeps the display on until disposal. A remembered boolean links the screen and verify: a failed
 * passport check sets it to show the error view, and retry clears it before calling verify again.
 * On success, verify pops the back stack through passport_liveness_intro on the main thread and
 * then calls callback.
 */
package com.taldavex.sdk.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.sdk.models.Account
import com.taldavex.ui.component.WindowBarColor
import com.taldavex.ui.document.PassportVerification
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PassportVerificationRouteContent(
  private val selfModifier: SelfModifier,
  private val account: () -> Account,
  private val navController: NavController,
  private val callback: (exception: Exception?) -> Unit,
  private val isDevMode: Boolean,
  private val activity: Activity,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    WindowBarColor(
      statusBarColor = selfModifier.color.backgroundPrimary,
      navigationBarColor = selfModifier.color.backgroundPrimary,
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered across recompositions, so an error flag set by verify stays until onRetry clears
    // it.
    val verificationErrorState = remember { mutableStateOf(false) }

    PassportVerification(
      selfModifier = selfModifier,
      isError = verificationErrorState.value,
      onBack = {},
      onRetry = {
        verificationErrorState.value = false
        verify(
          isDevMode = isDevMode,
          account = account,
          navController = navController,
          callback = callback,
          verificationErrorState = verificationErrorState,
        )
      },
      onCancel = { navController.navigate("passport_error") },
    )

    // Keyed on the lifecycle owner, so verification starts once and restarts only if the owner
    // changes, not on each recomposition.
    LaunchedEffect(lifecycleOwner) {
      startPassportVerification(isDevMode, account, navController, callback, verificationErrorState)
    }

    DisposableEffect(lifecycleOwner) {
      // The display stays on while the passport is verified.
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      // Clearing the flag on disposal stops the screen staying on after this destination is left.
      onDispose {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
  }
}

    // Verifies the scanned passport if one is present; in dev mode the dev verification runs as well.
    internal fun verify(
      isDevMode: Boolean,
      account: () -> Account,
      navController: NavController,
      callback: (exception: Exception?) -> Unit,
      verificationErrorState: MutableState<Boolean>,
    ) {
      if (passport != null) {
        passportFlowScope.launch(Dispatchers.IO) {
          verifyPassport(
            account = account(),
            passport = passport!!,
            selfieImageBits = selfieImage,
            mrzString = mrzInfo?.toString() ?: "",
          ) { exception ->
            if (exception == null) {
              // Navigation and callback run on the main thread, where NavController has to be
              // used.
              passportFlowScope.launch(Dispatchers.Main) {
                navController.popBackStack("passport_liveness_intro", true)
                callback(exception)
              }
            } else {
              // A failure only sets the error flag and callback is not called, so the user can
              // retry or cancel.
              verificationErrorState.value = true
            }
          }
        }
      }

      // This check is separate from the passport check, so it runs even when no passport is
      // present.
      if (isDevMode) {
        passportFlowScope.launch(Dispatchers.IO) {
          verifyDev(
            account = account(),
            selfieImageBits = selfieImage,
            mrzString = mrzInfo?.toString() ?: "",
          ) { exception ->
            passportFlowScope.launch(Dispatchers.Main) {
              // The dev result reaches callback as-is, even when it holds an exception, instead of
              // showing the retry view.
              navController.popBackStack("passport_liveness_intro", true)
              callback(exception)
            }
          }
        }
      }
    }
