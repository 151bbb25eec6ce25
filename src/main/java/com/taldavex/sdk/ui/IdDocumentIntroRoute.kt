/*
 * Shows the ID document check intro. Its action button and system back both pop the stack up to
 * and including startRoute and then call onFinish with null, while next moves to the liveness
 * check intro.
 */
package com.taldavex.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.IDDocumentCheckIntro
import com.taldavex.ui.theme.SelfModifier

internal class IdDocumentIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val startRoute: String,
    private val onFinish: (e: Exception?) -> Unit,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {

        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

        IDDocumentCheckIntro(selfModifier, onAction = {
            navController.popBackStack(startRoute, true)
            onFinish(null)
        }, onNext = {
            navController.navigate(routes.livenessCheckIntro)
        })

        BackHandler {
            navController.popBackStack(startRoute, true)

            onFinish(null)
        }
    }
}
