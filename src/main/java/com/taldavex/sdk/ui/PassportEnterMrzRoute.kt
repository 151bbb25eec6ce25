/*
 * Shows the manual MRZ entry screen and prefills it from the shared mrzInfo when one is already
 * set. On entry it builds a new MRZInfo where only the number, birth date and expiry come from
 * input and the other fields are fixed. It stores that in mrzInfo and opens passport_nfc_scan,
 * which reads it. Back navigates up, and a failed document opens passport_error.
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

class PassportEnterMrzRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        // A null mrzInfo passes null here, so no prefill triple is given.
        PassportEnterMRZ(selfModifier, mrzInfo?.let {
            Triple(it.documentNumber, it.dateOfBirth, it.dateOfExpiry)
        },
        onBack = {
            navController.navigateUp()
        },
        onMrzEntered = { number, dob, expiryDate ->
            mrzInfo = MRZInfo(
                "P",
                "ESP",
                "DUMMY",
                "DUMMY",
                number,
                "ESP",
                dob,
                Gender.MALE,
                expiryDate,
                ""
            )
            navController.navigate("passport_nfc_scan")
        },
        onDocumentFailed = {
            navController.navigate("passport_error")
        })
    }
}
