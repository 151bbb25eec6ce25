/*
 * Navigates to the document success route from suspend code.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController

internal suspend fun openDocumentSuccess(
    navController: NavController,
    routes: DocumentRoute
) {
    navController.navigate(
        routes.documentSuccess
    )
}
