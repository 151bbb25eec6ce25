package com.taldavex.sdk.ui

import androidx.navigation.NavController

internal class DocumentVerifySuccessNavigationB(
    private val navController: NavController,
    private val routes: DocumentRoute
) {
    /**
     * Opens the success route on top of the current back stack.
     */
    fun navigate() {
        navController.navigate(routes.documentSuccess)
    }
}
