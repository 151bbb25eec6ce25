/*
 * Sends the navigation controller to the document-failed route held by the supplied DocumentRoute.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController

internal class DocumentVerifyFailureNavigation(
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    fun navigate() {
        navController.navigate(routes.documentFailed)
    }
}
