/*
 * Turns the read passport into a details screen for the user to confirm. invoke maps the photo and
 * person details into a DocumentDetails keyed by eight field names, lists all eight in
 * immutableFields, and hands the result to PassportDetails with two actions that both close the
 * flow.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.sdk.utils.toByteArray
import com.taldavex.ui.document.DocumentDetails
import com.taldavex.ui.document.PassportDetails
import com.taldavex.ui.theme.SelfModifier

internal class ReadPassportDetailsRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val startRoute: String,
    private val callback: (Exception?) -> Unit,
) {

    /**
     * scope and entry match a navigation destination's content signature but are not read here;
     * the document is rebuilt from passport on each composition.
     */
    @Composable
    @androidx.compose.ui.UiComposable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Every value comes through safe calls, so with no passport the screen gets an empty image
        // and eight empty strings rather than a crash, and a null gender gives "" instead of its
        // enum name. immutableFields names the same eight keys as data, only in a different order.
        val document = DocumentDetails(
            image = passport?.photo?.toByteArray() ?: byteArrayOf(),

            data = mapOf(
                "documentNumber" to (passport?.personDetails?.documentNumber ?: ""),

                "surname" to (passport?.personDetails?.primaryIdentifier ?: ""),

                "givenNames" to (passport?.personDetails?.secondaryIdentifier ?: ""),

                "dateOfBirth" to (passport?.personDetails?.dateOfBirth ?: ""),

                "dateOfExpiration" to (passport?.personDetails?.dateOfExpiry ?: ""),

                "nationality" to (passport?.personDetails?.nationality ?: ""),

                "gender" to (passport?.personDetails?.gender?.name ?: ""),

                "countryOfIssuance" to (passport?.personDetails?.issuingState ?: "")
            ),

            immutableFields = listOf(
                "documentNumber",

                "surname",

                "givenNames",

                "gender",

                "dateOfBirth",

                "nationality",

                "countryOfIssuance",

                "dateOfExpiration"
            )
        )

        // A local that shadows the property with the same value; the lambdas below still read
        // navController, startRoute and callback from the class.
        val selfModifier = selfModifier

        // Confirming and rejecting both pop back through startRoute; the caller gets null for a
        // confirmation and an exception for a rejection.
        PassportDetails(
            modifier = selfModifier,
            document = document,
            onPositive = {
                navController.popBackStack(
                    route = startRoute,
                    inclusive = true
                )
                callback(null)
            },
            onNegative = {
                navController.popBackStack(
                    route = startRoute,
                    inclusive = true
                )
                callback(Exception("Passport details rejected"))
            }
        )
    }
}
