package com.taldavex.sdk.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.camera.SurfaceViewWithSurface
import app.camera.addFrontCamera
import com.taldavex.sdk.models.newAccount
import com.taldavex.ui.theme.SelfModifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import scanner.setUpVision

/**
 * Checks the liveness, restore and passport-reading flows in turn. In each, granting the camera
 * from the system request that the flow's own confirm dialog starts must lead to the flow's next
 * screen exactly once. Each round denies the camera, navigates into the flow, taps through to the
 * dialog, then hands the activity a granted result built by the test. After that the back stack is
 * popped to home, so every round starts from the same state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceViewWithSurface::class])
class CameraPermissionTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Waits for idle after each tap so the next lookup sees the recomposed screen.
     */
    private fun click(label: String) {
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    // A new user allows the camera in the system's request that the flow's own dialog started.
    @Test
    fun allowingTheCameraFromAFlowsDialogOpensItsNextScreenOnce() {
        setUpVision(compose.activity)
        addFrontCamera()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        lateinit var navController: NavHostController
        compose.setContent {
            navController = rememberNavController()
            NavHost(navController, startDestination = "home") {
                composable("home") { BasicText("home") }
                // The routes get stub callbacks that answer at once, so in this test only the
                // camera permission decides where each flow goes next.
                addLivenessCheckRoute(navController, "selfie", SelfModifier(), { newAccount() }, false) { _, _ -> }
                addRestoreRoute(navController, "restore", SelfModifier(), { _, done -> done(true) }, { it(true) }, { _, done -> done(true) }) {}
                addReadPassportRoute(navController, "read", SelfModifier(), { false }, compose.activity) {}
            }
        }
        // Each triple is a flow's route, the labels tapped before its camera dialog, and the route
        // the grant should reach; for example, the passport flow needs three onContinue taps
        // before onConfirm.
        for ((flow, taps, next) in listOf(
            Triple("selfie", listOf("onStart"), "selfie_liveness_check"),
            Triple("restore", listOf("onStart", "onStart"), "restore_restore_selfie"),
            Triple("read", listOf("onContinue", "onContinue", "onContinue"), "read_passport_capture_mrz"),
        )) {
            // Denying first makes the flow ask, so after onConfirm lastRequestedPermission holds
            // that flow's request.
            app.denyPermissions(Manifest.permission.CAMERA)
            compose.runOnUiThread { navController.navigate(flow) }
            taps.forEach(::click)
            click("onConfirm")
            // Its requestCode and permission names are echoed back in the result built below.
            val request = shadowOf(compose.activity).lastRequestedPermission
            // Granted before the result arrives, so any permission check the flow makes when it
            // gets the result also sees the camera as granted.
            app.grantPermissions(Manifest.permission.CAMERA)
            // The system's answer, as the activity gets it.
            val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED))
            compose.runOnUiThread {
                // Sends the result through the activity's permission-request result path with the
                // captured request code, the way the system's answer would arrive.
                shadowOf(compose.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
            }
            compose.waitForIdle()
            // Counting the next route on the back stack, not just reading the top, also catches a
            // grant that navigates twice; the flow's route is the failure message.
            assertEquals(flow, 1, navController.currentBackStack.value.count { it.destination.route == next })
            // Pops back to home, which itself stays, before the next flow starts.
            compose.runOnUiThread { navController.popBackStack("home", false) }
            compose.waitForIdle()
        }
    }
}
