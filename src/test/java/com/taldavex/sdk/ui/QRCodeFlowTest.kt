/*
 * Tests the QR code capture route by handing camera frames straight to its image analyser.
 * KeptAnalyzer shadows ImageAnalysis and keeps the analyser the screen installs. sendFrame builds
 * a bitmap with qrFrame, wraps it as an ImageProxy and calls that analyser. Before every test a
 * scan is run to the Success screen, which checks the scanned payload and leaves the route's
 * answer callback in answer; each test then calls answer and follows where the route goes, with
 * exits counting calls of the route's exit callback.
 */
package com.taldavex.sdk.ui

import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.imagecapture.RgbaImageProxy
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.taldavex.ui.theme.SelfModifier
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import scanner.qrFrame
import scanner.setUpVision
import java.time.Duration
import java.util.concurrent.Executor

/** CameraX has no camera here: the analyser the flow's camera controller sets is kept, and frames are sent to it. */
@Implements(ImageAnalysis::class)
class KeptAnalyzer {
    /**
     * The executor is ignored, so analyze runs on whichever thread sendFrame calls it from, here
     * the UI thread.
     */
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        KeptAnalyzer.analyzer = analyzer
    }

    /**
     * Static, so it outlives a screen and a test; scan clears it before opening the route so that
     * it waits for the new screen's analyser.
     */
    companion object {
        var analyzer: ImageAnalysis.Analyzer? = null
    }
}

/**
 * androidx.camera.core is instrumented so that Robolectric can apply the KeptAnalyzer shadow to a
 * library class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeptAnalyzer::class], instrumentedPackages = ["androidx.camera.core"])
class QRCodeFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var navController: NavHostController
    private val scanned = mutableListOf<ByteArray>()
    /**
     * The callback the route hands over with each scan; calling it with true or false tells the
     * screen whether the scan was complete.
     */
    private var answer: ((Boolean) -> Unit)? = null
    private var exits = 0
    /**
     * The route must pass this payload on unchanged, as its UTF-8 bytes.
     */
    private val payload = """{"requestId":"r-1","address":"a-2","sandbox":true}"""

    private fun click(label: String) = compose.onNodeWithText(label).performClick()

    @Before
    fun startFlow() {
        setUpVision(compose.activity)
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                adQRCodeRoute(navController, "qr", SelfModifier(), { bytes, done -> scanned += bytes; answer = done }) { exits++ }
            }
        }
        scan()
    }

    // Opens the capture screen and shows its camera a frame without a code, then, once the
    // reader's first second has passed, one with a code.
    private fun scan(open: () -> Unit = { compose.runOnUiThread { navController.navigate("qr") } }) {
        KeptAnalyzer.analyzer = null
        open()
        compose.onNodeWithText("Scan the QR code").assertIsDisplayed()
        compose.waitUntil { KeptAnalyzer.analyzer != null }
        sendFrame(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        sendFrame(payload)
        // removeAt(0) also empties the list, so each scan checks only its own bytes.
        assertArrayEquals(payload.encodeToByteArray(), scanned.removeAt(0))
        compose.onNodeWithText("Success").assertIsDisplayed()
    }

    private fun sendFrame(content: String?) = compose.runOnUiThread {
        val frame = qrFrame(content)
        // The crop covers the whole frame, with rotation 0 and an identity matrix.
        val image = RgbaImageProxy(frame, Rect(0, 0, frame.width, frame.height), 0, Matrix(), 0)
        // toBitmap returns the frame itself, and every other ImageProxy call goes to the wrapped
        // proxy.
        KeptAnalyzer.analyzer!!.analyze(object : ImageProxy by image {
            override fun toBitmap() = frame
        })
        // Runs what the analyser posted to the main thread before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aCompleteScanClosesTheFlow() {
        answer!!(true)
        compose.onNodeWithText("home").assertIsDisplayed()
        assertEquals(0, exits)
    }

    /**
     * Each failed scan leaves the failed screen by a different action. onRetry scans again in
     * place and counts no exit, while onHelpClick and onClose both return home and count one exit
     * each.
     */
    @Test
    fun anIncompleteScanOpensTheFailedScreenAndItsActions() {
        answer!!(false)
        compose.onNodeWithText("QR code not read").assertIsDisplayed()
        scan { click("onRetry") }
        answer!!(false)
        click("onHelpClick")
        compose.onNodeWithText("home").assertIsDisplayed()
        assertEquals(1, exits)
        scan()
        answer!!(false)
        click("onClose")
        compose.onNodeWithText("home").assertIsDisplayed()
        assertEquals(2, exits)
    }
}
