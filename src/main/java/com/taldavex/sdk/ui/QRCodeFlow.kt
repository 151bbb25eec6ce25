/*
 * Builds a nested navigation graph for scanning a QR code with the camera. It has a capture screen
 * that runs a QRCodeReader over a camera preview and overlay, and a failed screen. Scanned bytes
 * go to onFinish together with a callback, and the host's answer decides whether the flow pops
 * away or shows the failed screen. Back presses stop the reader first. Back presses and the failed
 * screen's close and help actions all pop the capture destination inclusively and then call
 * onExit.
 */
package com.taldavex.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation

import app.camera.GraphicOverlay

import com.taldavex.sdk.SelfSDK
import com.taldavex.ui.qrcode.QRCodeCapture
import com.taldavex.ui.qrcode.QRCodeFailed
import com.taldavex.ui.qrcode.ScanStatus
import com.taldavex.ui.theme.SelfModifier

import scanner.QRCodeReader
import scanner.QRReaderTimeout
import scanner.QRScanState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registers the graph under route. onFinish receives only non-empty QR bytes, and the flow moves
 * on only when it calls back with true (leave) or false (show the failed screen).
 */
fun NavGraphBuilder.adQRCodeRoute(
    navController: NavController,
    route: String,
    selfModifier: SelfModifier,
    onFinish: (ByteArray, (complete: Boolean) -> Unit) -> Unit,
    onExit: () -> Unit
) {
    // Both child destinations take their routes from this object, and capture is the graph's start
    // destination.
    val nestedRoute = QRCodeRoute(root = route)
    navigation(startDestination = nestedRoute.qRCodeCapture, route = route) {
        composable(route = nestedRoute.qRCodeCapture) {
            val lifecycleOwner = LocalLifecycleOwner.current
            val context = LocalContext.current
            val qrCodeReader = QRCodeReader()
            // These are plain locals, not remembered state; the view factories fill them in when
            // the views are created, and only the effect below reads them.
            var cameraPreview: PreviewView? = null
            var graphicOverlay: GraphicOverlay? = null
            // Status survives recomposition and starts at Info. Reader callbacks and a successful
            // read write it, and the when below maps each of the three scanner states to the
            // screen's ScanStatus.
            val status = remember {
                mutableStateOf(QRScanState.Info)
            }

            ScreenBackground(
                selfModifier, selfModifier.color.backgroundPrimary
            )
            QRCodeCapture(
                selfModifier = selfModifier,
                status = when (status.value) {
                    QRScanState.Error -> ScanStatus.Error
                    QRScanState.Info -> ScanStatus.Info
                    QRScanState.Success -> ScanStatus.Success
                },
                captureContent = {
                    AndroidView(
                        factory = { context ->
                            PreviewView(context, null).also {
                                cameraPreview = it
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                    AndroidView(
                        factory = { context ->
                            GraphicOverlay(context).also {
                                graphicOverlay = it
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                },
                onBack = {
                    invokeBack(
                        qrCodeReader = qrCodeReader,
                        lifecycleOwner = lifecycleOwner,
                        navController = navController,
                        nestedRoute = nestedRoute,
                        onExit = onExit
                    )
                }
            )
            LaunchedEffect(key1 = lifecycleOwner) {
                // The reader can only start once both camera views have been created
                val graphic = graphicOverlay
                val preview = cameraPreview
                if (graphic != null && preview != null) {
                    qrCodeReader.start(
                        context = context,
                        lifecycleOwner = lifecycleOwner,
                        graphicOverlay = graphic,
                        previewView = preview,
                        onStatusChange = {
                            SelfSDK.logDebug.invoke("status: $it")
                            status.value = it
                        },
                        onError = {
                            SelfSDK.logDebug.invoke("error: $it")
                        },
                        onQRCode = { qrCode ->
                            SelfSDK.logDebug.invoke("qrcode size: ${qrCode.size}")
                            if (qrCode.isNotEmpty()) {
                                // Success is set before handing off, so the screen shows success
                                // while the host handles the bytes.
                                status.value = QRScanState.Success
                                // Navigation is posted to the main dispatcher inside the lifecycle
                                // scope, so the callback works from whichever thread onFinish
                                // calls it on. If that scope is already cancelled, the navigation
                                // is dropped.
                                onFinish(qrCode) { complete ->
                                    lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                        // True pops only the capture entry, returning to whatever
                                        // lay below it. False pushes the failed screen on top of
                                        // capture, so Retry can come back to it.
                                        if (complete) {
                                            navController.popBackStack()
                                        } else {
                                            navController.navigate(nestedRoute.qRCodeFailed)
                                        }
                                    }
                                }
                            } else {
                                // An empty payload skips onFinish and goes straight to the failed
                                // screen, leaving status unchanged.
                                navController.navigate(nestedRoute.qRCodeFailed)
                            }
                        }
                    )

                    // The timeout is created only when the reader was started, and it is given
                    // that same reader instance.
                    val timer = QRReaderTimeout(qrCodeReader = qrCodeReader)
                    timer.start()
                }
            }
            // Stops the reader when the capture screen leaves composition, such as when the failed
            // screen replaces it, or when the lifecycle owner changes.
            DisposableEffect(key1 = lifecycleOwner) {
                onDispose { qrCodeReader.stop() }
            }
            // System back takes the same path as the screen's own back button.
            BackHandler {
                invokeBack(
                    qrCodeReader = qrCodeReader,
                    lifecycleOwner = lifecycleOwner,
                    navController = navController,
                    nestedRoute = nestedRoute,
                    onExit = onExit
                )
            }
        }

        composable(route = nestedRoute.qRCodeFailed) {
            ScreenBackground(
                selfModifier, selfModifier.color.backgroundPrimary
            )
            QRCodeFailed(
                selfModifier = selfModifier,
                onClose = {
                    navController.popBackStack(
                        route = nestedRoute.qRCodeCapture,
                        inclusive = true
                    )
                    onExit.invoke()
                },
                onRetry = {
                    navController.popBackStack()
                },
                onHelpClick = {
                    navController.popBackStack(
                        route = nestedRoute.qRCodeCapture,
                        inclusive = true
                    )
                    onExit.invoke()
                }
            )
        }
    }
}

/**
 * Shared exit path for the on-screen back button and system back.
 */
private fun invokeBack(
    qrCodeReader: QRCodeReader,
    lifecycleOwner: LifecycleOwner,
    navController: NavController,
    nestedRoute: QRCodeRoute,
    onExit: () -> Unit
) {
    // The reader is stopped synchronously before any navigation, so scanning ends even if the
    // launched block never runs.
    qrCodeReader.stop()
    // If the lifecycle owner is already destroyed, its scope is cancelled, and neither the pop nor
    // onExit happens.
    lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
        navController.popBackStack(
            route = nestedRoute.qRCodeCapture,
            inclusive = true
        )
        // onExit runs only after the capture entry has been popped, so the host is called once the
        // flow is off the back stack.
        onExit.invoke()
    }
}
