/*
 * Shows the manual MRZ entry screen over a background, prefilled from the shared mrzInfo when it
 * is set. On submit, it builds an MRZInfo from the entered document number, birth date and expiry
 * date plus fixed literals, and stores it in mrzInfo. It then navigates to the NFC scan route. If
 * building or navigating throws, the error is logged and shown as a toast, and the user stays on
 * this screen.
 */
package com.taldavex.sdk.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.sdk.SelfSDK
import com.taldavex.ui.document.PassportEnterMRZ
import com.taldavex.ui.theme.SelfModifier
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo

internal class DocumentEnterMrzContent(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Read here because LocalContext can only be read during composition, while the toast is
        // shown later from the entry callback.
        val context = LocalContext.current
        ScreenBackground(selfModifier, selfModifier.color.backgroundPrimary)
        PassportEnterMRZ(
            modifier = selfModifier,
            initialData = mrzInfo?.let { Triple(it.documentNumber, it.dateOfBirth, it.dateOfExpiry) },
            onBack = {
                navController.popBackStack()
            },
            onMrzEntered = { documentNumber, dob, expiry ->
                try {
                    // Only the three entered values vary; all other fields are fixed literals.
                    mrzInfo = MRZInfo(
                        "P",
                        "ESP",
                        "DUMMY",
                        "DUMMY",
                        documentNumber,
                        "ESP",
                        dob,
                        Gender.MALE,
                        expiry,
                        ""
                    )

                    navController.navigate(routes.passportNFCScan)
                } catch (e: java.lang.Exception) {
                    SelfSDK.logDebug(e.stackTraceToString())
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }

            },
            onDocumentFailed = {
                navController.navigate(routes.documentFailed)
            },
        )
    }

}
