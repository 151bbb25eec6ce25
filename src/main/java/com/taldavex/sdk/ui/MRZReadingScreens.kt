/*
 * Shows a passport MRZ scanning screen in Compose. It places a camera preview and a graphic
 * overlay inside PassportCaptureMRZ, then starts an MrzReader on those two views, along with a
 * timeout timer. Reader callbacks update a status value that sets the capture screen's status, and
 * they pass results or check failures to the caller. The reader is stopped when the lifecycle
 * owner changes or the screen leaves composition.
 */
package com.taldavex.sdk.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.camera.GraphicOverlay
import mrz.MrzReader
import mrz.MrzScanStatus
import mrz.MrzTimeoutTimer
import android.graphics.Bitmap
import com.taldavex.sdk.SelfSDK
import com.taldavex.ui.document.CaptureStatus
import com.taldavex.ui.document.PassportCaptureMRZ
import com.taldavex.ui.theme.SelfModifier
import org.jmrtd.lds.icao.MRZInfo

@Composable
fun PassportMRZReadingScreen(
    selfModifier: SelfModifier,
    onResult: (mrz: String, info: MRZInfo, image: Bitmap) -> Unit,
    onCheckFailure: (MRZInfo) -> Unit,
    onEnterData: () -> Unit,
    onBack: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val mrzReader = MrzReader()
    // Set by the AndroidView factories below and read by the launched effect. These are plain
    // locals, so assigning them triggers no recomposition.
    var cameraPreview: PreviewView? = null
    var graphicOverlay: GraphicOverlay? = null
    // Starts as Info and is set only by the reader callbacks.
    var status by remember { mutableStateOf(MrzScanStatus.Info) }

    PassportCaptureMRZ(
        selfModifier,
        when (status) {
            // Each reader status maps one-to-one onto the capture status shown by the screen.
            MrzScanStatus.Info -> CaptureStatus.Info
            MrzScanStatus.Success -> CaptureStatus.Success
            MrzScanStatus.Error -> CaptureStatus.Error
        },
        {
            AndroidView(
                factory = { PreviewView(it, null).also { cameraPreview = it } },
                modifier = Modifier.fillMaxSize()
            )
            AndroidView(
                factory = { GraphicOverlay(it).also { graphicOverlay = it } },
                modifier = Modifier.fillMaxSize()
            )
        },
        onEnterData,
        onBack
    )

    LaunchedEffect(lifecycleOwner) {
        // If either view is still null here, the reader is not started, because the effect reruns
        // only when lifecycleOwner changes.
        graphicOverlay?.let { overlay ->
            cameraPreview?.let { preview ->
                mrzReader.start(
                    "PassportCredential",
                    context,
                    lifecycleOwner,
                    overlay,
                    preview,
                    {
                        SelfSDK.logDebug("status: " + it)
                        status = it
                    },
                    {
                        SelfSDK.logDebug("error: " + it)
                        status = MrzScanStatus.Error
                    },
                    {
                        // A failed check shows the error state first, then hands the parsed
                        // MRZInfo to the caller.
                        status = MrzScanStatus.Error
                        onCheckFailure(it)
                    },
                    { mrz, info, image ->
                        status = MrzScanStatus.Success
                        onResult(mrz, info, image)
                    }
                )

                // The timer is given the same reader instance that was just started.
                val timer = MrzTimeoutTimer(3000, mrzReader, null)
                timer.start()
            }
        }
    }

    DisposableEffect(lifecycleOwner) {
        onDispose {
            // Runs when lifecycleOwner changes or the composable leaves composition.
            mrzReader.stop()
        }
    }
}
