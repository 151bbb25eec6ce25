/*
 * Starts the document check. Choosing passport or document stores the choice in docType, then
 * opens the chip question. Back, from either the screen or the system button, pops up to and
 * including startRoute and calls onFinish with no exception. Each callback is wrapped in remember,
 * keyed on what it captures, so it survives recomposition.
 */
package com.taldavex.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.DocumentCheckIntro
import com.taldavex.ui.theme.SelfModifier

internal class DocumentCheckIntroScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val startRoute: String,
    private val onFinish: (Exception?) -> Unit,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ScreenBackground(
            selfModifier = selfModifier,
            color = selfModifier.color.backgroundPrimary
        )

        DocumentCheckIntro(
            selfModifier = selfModifier,
            onBack = remember(navController, startRoute, onFinish) {
                {
                    // Popping inclusive also removes the flow's start entry, so back leaves the
                    // whole check at once.
                    navController.popBackStack(startRoute, inclusive = true)
                    onFinish(null)
                }
            },
            onPassport = remember(navController, routes) {
                {
                    // docType is set before navigating because DocumentCheckChipScreen reads it to
                    // pick its next route.
                    docType = "passport"
                    navController.navigate(routes.documentCheckChip)
                }
            },
            onDocument = remember(navController, routes) {
                {
                    docType = "document"
                    navController.navigate(routes.documentCheckChip)
                }
            }
        )

        // The system back button does the same as the screen's back control.
        BackHandler(
            onBack = remember(navController, startRoute, onFinish) {
                {
                    navController.popBackStack(startRoute, inclusive = true)
                    onFinish(null)
                }
            }
        )
    }
}
