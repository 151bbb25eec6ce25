/*
 * Suspending action that sends the given NavController to the document verification route held in
 * routes.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController

internal class DocumentScanNavigator(
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    suspend operator fun invoke() {
        navController.navigate(routes.iDDocumentVerification)
    }
}
