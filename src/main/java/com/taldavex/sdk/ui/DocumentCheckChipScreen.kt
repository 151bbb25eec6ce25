/*
 * Asks whether the document has a chip. Back pops this screen. Either answer stores the choice in
 * hasChip and moves on to the passport or ID-document check intro, chosen by the docType that
 * DocumentCheckIntroScreen set.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.DocumentCheckChip
import com.taldavex.ui.theme.SelfModifier

internal class DocumentCheckChipScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)

        DocumentCheckChip(
            selfModifier,
            { navController.popBackStack() },
            {
                // hasChip is set before navigating so that it holds the answer when the next
                // screen opens. Any docType other than "passport" leads to the ID-document check.
                hasChip = true
                if (docType == "passport") {
                    navController.navigate(routes.passportCheckIntro)
                } else {
                    navController.navigate(routes.iDDocumentCheckIntro)
                }
            },
            {
                hasChip = false
                if (docType == "passport") {
                    navController.navigate(routes.passportCheckIntro)
                } else {
                    navController.navigate(routes.iDDocumentCheckIntro)
                }
            },
        )
    }
}
