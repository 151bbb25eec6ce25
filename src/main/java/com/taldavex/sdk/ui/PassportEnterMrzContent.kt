/*
 * Supplies the composable content for the screen where the passport number, birth date and expiry
 * date are typed in. It draws the background and then PassportEnterMRZ, which is prefilled from
 * mrzInfo when one exists. A successful entry replaces mrzInfo and moves on to the NFC scan route.
 * Failure goes to the error route, and back goes up one step.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.ui.document.PassportEnterMRZ
import com.taldavex.ui.theme.SelfModifier
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo

internal class PassportEnterMrzContent(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: PassportRoute,
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val backgroundPrimary = selfModifier.color.backgroundPrimary
        ScreenBackground(selfModifier, backgroundPrimary)

        val mrz = mrzInfo
        val enterMrzArgs = mrz?.let { Triple(it.documentNumber, it.dateOfBirth, it.dateOfExpiry) }

        PassportEnterMRZ(
            selfModifier,
            enterMrzArgs,
            onBack = {
                navController.navigateUp()
            },
            onMrzEntered = { number, dob, expiryDate ->
                mrzInfo =
                    MRZInfo("P", "ESP", "DUMMY", "DUMMY", number, "ESP", dob, Gender.MALE, expiryDate, "")

                navController.navigate(routes.passportNFCScan)
            },
            onDocumentFailed = {
                navController.navigate(routes.passportError)
            },
        )
    }
}
