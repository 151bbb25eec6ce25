/*
 * Draws the primary background, then the passport MRZ capture intro, and wires its two actions to
 * the shared NavController and route set. The class holds no onFinish callback, so leaving from
 * here only changes the back stack.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportCaptureMRZIntro
import com.taldavex.ui.theme.SelfModifier

class DocumentMrzIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Drawn before the intro so it sits behind it.
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

        // Cancel goes back one screen without calling any finish callback. Continue opens the MRZ
        // camera capture.
        PassportCaptureMRZIntro(
            selfModifier = selfModifier,
            onBack = {
                navController.popBackStack()
            },
            onContinue = {
                navController.navigate(routes.passportCaptureMRZ)
            }
        )
    }
}
