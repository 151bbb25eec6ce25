/*
 * Lets the user type the document number, birth date and expiry date when camera capture is
 * skipped, prefilling the fields from any MRZInfo already stored. On submit it builds a new
 * MRZInfo from those three values and moves on to NFC scanning. If that construction fails, the
 * exception message is shown as a toast and the screen stays open. Back pops one screen, and the
 * third action returns to the flow's start route.
 */
package com.taldavex.sdk.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.sdk.SelfSDK
import com.taldavex.ui.document.IDDocumentEnterMRZ
import com.taldavex.ui.theme.SelfModifier
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo

internal class MrzEnterScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
    private val startRoute: String
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val context = LocalContext.current
        ScreenBackground(
            selfModifier,
            selfModifier.color.backgroundPrimary
        )

        // Null when nothing was captured, so the form opens empty; otherwise it holds number,
        // birth date and expiry in that order.
        val value = mrzInfo?.let {
            Triple(it.documentNumber, it.dateOfBirth, it.dateOfExpiry)
        }

        val onBack = remember {
            {n: NavController ->
                n.popBackStack()
            }
        }

        // Curried so that the remembered outer lambda takes controller, routes and context, and
        // returns the (number, dob, expiryDate) handler that the form calls.
        val onSubmit = remember {
            {n: NavController,
             routesX: DocumentRoute,
             ctx: Context ->
                { number: String, dob: String, expiryDate: String ->
                    try {
                        // Only the number, birth date and expiry come from the user; document
                        // type, country, names, gender and the last field are fixed constants.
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
                        // Reached only if the MRZInfo constructor did not throw, so invalid input
                        // never leaves this screen.
                        n.navigate(routesX.iDDocumentScanNFC)
                    } catch (e: Exception) {
                        SelfSDK.logDebug(e.stackTraceToString())
                        Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Inclusive pop: the start route itself is removed as well, not just the screens above it.
        val onPopToStart = remember {
            {n: NavController, s: String ->
                n.popBackStack(s, true)
            }
        }

        IDDocumentEnterMRZ(
            selfModifier,
            value,
            { onBack(navController) },
            onSubmit(navController, routes, context),
            { onPopToStart(navController, startRoute) }
        )
    }
}
