/*
 * Runs the camera step that reads a document's machine-readable zone (MRZ). It shows the capture
 * UI with a camera preview, starts an MrzReader once the preview and overlay references are
 * filled, and turns the reader's callbacks into a displayed status. On a successful read it stores
 * the MRZ string, the parsed MRZInfo and a reduced back-side image in the shared mrzString,
 * mrzInfo and backImage variables. It then navigates to NFC scanning or to verification, depending
 * on hasChip. The reader is stopped when this screen leaves composition.
 */
package com.taldavex.sdk.ui

import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import app.camera.GraphicOverlay
import com.taldavex.common.Logger
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.utils.ImageUtil
import com.taldavex.sdk.utils.toByteArray
import com.taldavex.ui.document.CaptureStatus
import com.taldavex.ui.document.IDDocumentCaptureMRZ
import com.taldavex.ui.theme.SelfModifier
import kotlin.jvm.internal.Ref
import mrz.MrzReader
import mrz.MrzScanStatus
import mrz.MrzTimeoutTimer
import org.jmrtd.lds.icao.MRZInfo

internal class MrzCaptureScreen(
    private val selfModifier: SelfModifier,
    private val navController: NavController,
    private val routes: DocumentRoute,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val lifecycleOwner = LocalLifecycleOwner.current
        val context = LocalContext.current
        val mrzReader = MrzReader()

        // Filled by CameraPreviewContent once the preview is built; the effect below reads them,
        // so they are plain holders rather than Compose state.
        val graphicOverlay = Ref.ObjectRef<GraphicOverlay>()
        val cameraPreview = Ref.ObjectRef<PreviewView>()

        val mrzState = remember { mutableStateOf(MrzScanStatus.Info) }
        // Maps the reader's status one-to-one onto the UI's status, so every reader update shows
        // up as a visible capture state.
        val captureStatus = when(mrzState.value) {
            MrzScanStatus.Info -> CaptureStatus.Info
            MrzScanStatus.Success -> CaptureStatus.Success
            MrzScanStatus.Error -> CaptureStatus.Error
        }

        // Remembered so the same lambda instance survives recomposition; it receives the
        // controller and routes as arguments instead of capturing them.
        val onManualEntry = remember {
            {n: NavController, x: DocumentRoute ->
                n.navigate(x.iDDocumentEnterMRZ)
            }
        }

        val onBack = remember {
            {n: NavController  ->
                n.popBackStack()
            }
        }

        IDDocumentCaptureMRZ(
            selfModifier,
            captureStatus,
            true,
            { CameraPreviewContent(cameraPreview = cameraPreview, graphicOverlay = graphicOverlay) },
            { onManualEntry(navController, routes) },
            { onBack(navController) }
        )

        LaunchedEffect(lifecycleOwner) {
            // The reader starts only if both references are already set when this effect runs; if
            // either is null, nothing starts and no timer is created.
            graphicOverlay.element?.let {
                cameraPreview.element?.let {
                    mrzReader.start(
                        "IdentityCardCredential",
                        context,
                        lifecycleOwner,
                        graphicOverlay.element!!,
                        cameraPreview.element!!,
                        { status ->
                            SelfSDK.logDebug("status: $status")
                            mrzState.value = status
                        },
                        { error ->
                            SelfSDK.logDebug("error: $error")
                            mrzState.value = MrzScanStatus.Error
                        },
                        { mrzInfoResult ->
                            mrzInfo = mrzInfoResult
                            mrzState.value = MrzScanStatus.Error
                        }, { mrzValue, mrzInfoResult, bitmap ->
                            mrzString = mrzValue
                            mrzInfo = mrzInfoResult
                            // When the reader gives no parsed MRZInfo, the raw string is parsed
                            // instead; a null or empty string leaves mrzInfo null.
                            if (mrzInfo == null) {
                                if (!mrzValue.isNullOrEmpty()) {
                                    mrzInfo = MRZInfo(mrzValue)
                                }
                            }

                            // The image is optional; when present, it is downscaled before it is
                            // stored as bytes, so backImage keeps its earlier value if no bitmap
                            // arrives.
                            bitmap?.let {
                                val backBitmap = ImageUtil.reduceImageSize(it)
                                backImage = backBitmap.toByteArray()

                                Logger.d("back capture size:${backImage.size} - width:${backBitmap.width} - height:${backBitmap.height}")
                            }

                            mrzState.value = MrzScanStatus.Success
                            // Success is shown first, then the flow branches: documents with a
                            // chip go to NFC reading, others go straight to verification.
                            if (hasChip)
                                navController.navigate(routes.iDDocumentScanNFC)
                            else
                                navController.navigate(routes.documentVerifying)
                        })

                    // Started with a 3000 ms value and the same reader instance, right after start
                    // is called.
                    MrzTimeoutTimer(3000L, mrzReader = mrzReader).start()
                }
            }
        }

        DisposableEffect(lifecycleOwner) {
            // Stops the camera reader when the screen leaves composition or the lifecycle owner
            // changes, so capture does not continue in the background.
            onDispose { mrzReader.stop() }
        }
    }
}
