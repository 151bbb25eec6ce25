package com.taldavex.sdk.ui

import android.app.Activity
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.taldavex.sdk.models.Account
import com.taldavex.ui.theme.SelfModifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Scope of the passport flows' NFC reads and verifications; like documentFlowScope it runs on IO
 * and its screens switch to Main to navigate.
 */
internal val passportFlowScope = CoroutineScope(Job() + Dispatchers.IO)

/**
 * Passport verification: liveness, passport check and chip, MRZ capture or entry, NFC read and
 * verification. The screens use fixed "passport_*" routes, so only one such graph fits a NavHost;
 * [callback] gets null when the passport is verified.
 */
fun NavGraphBuilder.addPassportVerificationRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    account: () -> Account,
    isDevMode: () -> Boolean,
    activity: Activity,
    callback: (Exception?) -> Unit
) {
    navigation(startDestination = "passport_liveness_intro", route = route) {
        composable("passport_liveness_intro") { PassportLivenessIntroRoute(selfModifier, navController)(this, it) }
        composable("passport_liveness_check") { PassportLivenessScreenRoute(selfModifier, navController)(this, it) }
        composable("passport_check_intro") { PassportCheckIntroRoute(selfModifier, navController, callback)(this, it) }
        composable("passport_check_chip") { PassportCheckChipRoute(selfModifier, navController, callback)(this, it) }
        composable("passport_mrz_intro") { PassportMrzIntroRoute(selfModifier, navController)(this, it) }
        composable("passport_mrz_capture") { PassportMrzRoute(selfModifier, navController)(this, it) }
        composable("passport_enter_mrz") { PassportEnterMrzRoute(selfModifier, navController)(this, it) }
        composable("passport_nfc_scan") {
            PassportScanRoute(selfModifier, navController, isDevMode(), activity)(this, it)
        }
        composable("passport_verification") {
            PassportVerificationRouteContent(selfModifier, account, navController, callback, isDevMode(), activity)(this, it)
        }
        composable("passport_error") { PassportDocumentFailedRoute(selfModifier, navController, callback)(this, it) }
    }
}

/**
 * Reads a passport chip and shows the holder's details: check, chip, MRZ capture or entry, NFC
 * read, then details or failed. Every exit pops the flow's first screen inclusively.
 */
fun NavGraphBuilder.addReadPassportRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    isDevMode: () -> Boolean,
    activity: Activity,
    callback: (Exception?) -> Unit
) {
    val routes = PassportRoute(route)
    val startRoute = routes.passportCheckIntro
    navigation(startDestination = startRoute, route = route) {
        composable(routes.passportCheckIntro) { PassportReadRouteContent(selfModifier, navController, startRoute, routes)(this, it) }
        composable(routes.passportCheckChip) {
            with(ReadPassportCheckChipScreen(selfModifier, navController, routes, startRoute)) { ReadPassportCheckChipScreen(it) }
        }
        composable(routes.passportCaptureMRZIntro) {
            with(ReadPassportCameraPermissionScreen(selfModifier, navController, routes)) { ReadPassportCameraPermissionScreen(it) }
        }
        composable(routes.passportCaptureMRZ) {
            with(ReadPassportMrzReadingScreen(selfModifier, navController, routes)) { ReadPassportMrzReadingScreen(it) }
        }
        composable(routes.passportEnterMRZ) { PassportEnterMrzContent(selfModifier, navController, routes).content(this, it) }
        composable(routes.passportNFCScan) {
            ReadPassportScanRoute(selfModifier, navController, routes, isDevMode(), startRoute, callback, activity)(this, it)
        }
        composable(routes.passportDetails) { ReadPassportDetailsRoute(selfModifier, navController, startRoute, callback)(this, it) }
        composable(routes.passportError) { ReadPassportFailedRoute(selfModifier, navController, startRoute, callback)(this, it) }
    }
}
