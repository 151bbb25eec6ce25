/*
 * Shows the passport-check intro screen for one navigation destination over a themed background;
 * back and close leave the flow, while continue navigates to routes.passportCheckChip.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCheckIntro
import com.taldavex.ui.theme.SelfModifier

internal class PassportReadRouteContent(
  private val selfModifier: SelfModifier,
  private val navController: NavController,
  private val startRoute: String,
  private val routes: PassportRoute,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val backgroundPrimary = selfModifier.color.backgroundPrimary
    ScreenBackground(selfModifier, backgroundPrimary)

    PassportCheckIntro(
      selfModifier = selfModifier,
      onBack = { navController.popBackStack(startRoute, true) },
      onContinue = { navController.navigate(routes.passportCheckChip) },
      onClose = { navController.popBackStack(startRoute, true) },
    )
  }
}
