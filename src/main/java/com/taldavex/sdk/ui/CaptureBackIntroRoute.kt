/*
 * Renders the back-side intro screen of document capture and routes onward from it. The screen
 * background is drawn first, then the intro content. Its close action pops the back stack, and its
 * next action picks the following capture destination from the DocumentRoute set, depending on
 * hasChip.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

import com.taldavex.ui.document.IDDocumentCaptureBackIntro
import com.taldavex.ui.theme.SelfModifier

internal class CaptureBackIntroRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        IDDocumentCaptureBackIntro(
            selfModifier,
            onClose = { navController.popBackStack() },
            onNext = {
                // Documents with a chip continue with MRZ capture
                if (hasChip) {
                    navController.navigate(routes.iDDocumentCaptureMRZ)
                } else {
                    // Without a chip the flow skips MRZ reading and goes straight to the automatic
                    // back-side capture route.
                    navController.navigate(routes.iDDocumentCaptureBackAuto)
                }
            },
        )
    }
}
