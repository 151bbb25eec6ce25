/*
 * Pops the back stack through passport_liveness_intro, that entry included, then passes the
 * exception to callback.
 */
package com.taldavex.sdk.ui

import androidx.navigation.NavController

fun popAndNotify(navController: NavController, callback: (Exception)->Unit, result: Exception) {
    navController.popBackStack("passport_liveness_intro", true)
    callback(result)
}
