/*
 * Shows the front-side capture intro on the primary background. Its action button and system back
 * both pop one screen, while next navigates to the automatic front capture route.
 */
package com.taldavex.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.IDDocumentCaptureFrontIntro
import com.taldavex.ui.theme.SelfModifier

internal class IdDocumentCaptureFrontIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {

        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

        IDDocumentCaptureFrontIntro(selfModifier, onAction = {
            navController.popBackStack()
        }, onNext = {
            navController.navigate(routes.iDDocumentCaptureFrontAuto)
        })

        // System back pops the stack the same way as onAction, so both exits lead to the same
        // screen.
        BackHandler {
            navController.popBackStack()
        }
    }
}
