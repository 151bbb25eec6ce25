/*
 * Runs the passport MRZ reading step and hands its results to later screens through the shared
 * mrzInfo and frontImage values. A successful read stores the MRZ and, if a picture came with it,
 * a shrunken copy as bytes, then moves on to the NFC scan. A failed check also stores the MRZ it
 * read before it opens manual entry, while choosing to enter data by hand opens the same screen
 * and leaves mrzInfo as it was.
 */
package com.taldavex.sdk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.taldavex.common.Logger
import com.taldavex.sdk.utils.ImageUtil
import com.taldavex.sdk.utils.toByteArray
import com.taldavex.ui.theme.SelfModifier

class DocumentMrzCaptureRoute(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PassportMRZReadingScreen(
            selfModifier = selfModifier,
            onResult = { mrzCaptures, info, picture ->
                mrzInfo = info
                picture?.let {
                    // The image is shrunk before it is turned into bytes, so frontImage holds the
                    // smaller encoding.
                    val resizedFrontPic = ImageUtil.reduceImageSize(it)
                    // frontImage is set only when a picture exists, so a null picture keeps
                    // whatever frontImage held before.
                    frontImage = resizedFrontPic.toByteArray()
                    // Logs the byte count with the size after shrinking, which helps check how
                    // well the reduction worked.
                    Logger.d(
                        "front capture size:${frontImage.size} - " +
                                "width:${resizedFrontPic.width} - height:${resizedFrontPic.height}"
                    )
                }
                navController.navigate(routes.passportNFCScan)
            },
            onCheckFailure = { mrz ->
                mrzInfo = mrz
                navController.navigate(routes.passportEnterMRZ)
            },
            onEnterData = {
                navController.navigate(routes.passportEnterMRZ)
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
