package app.camera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import app.liveness.ChallengeType
import app.liveness.ChallengeType.LookDown
import app.liveness.ChallengeType.LookUp
import app.liveness.ChallengeType.TurnLeft
import app.liveness.ChallengeType.TurnRight
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView

/** A front camera, mounted turned 270 degrees as phones have it, and ML Kit as an app's manifest starts it. */
internal fun addFrontCamera() {
    MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), TextRegistrar()))
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
        facing = Camera.CameraInfo.CAMERA_FACING_FRONT
        orientation = 270
    })
    FaceDetection.queue.clear()
}

internal val CameraController.camera: Camera
    get() = CameraController::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(this) as Camera

/** Hands these faces to the face-detector stand-in and sends one frame through the camera. */
internal fun CameraController.sendFrame(vararg faces: Face) {
    FaceDetection.queue.add(faces.toList())
    val size = getPreviewSize()
    shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
    shadowOf(Looper.getMainLooper()).idle()
}

/** A face in the middle of the upright frame, or half above its top edge. */
internal fun CameraController.face(pitch: Float = 0f, yaw: Float = 0f, id: Int = 1, inFrame: Boolean = true): Face {
    val width = minOf(getPreviewSize().width, getPreviewSize().height)
    val height = maxOf(getPreviewSize().width, getPreviewSize().height)
    val top = if (inFrame) height / 4 else -height / 4
    return Face(Rect(width / 4, top, width * 3 / 4, top + height / 2), id, pitch, yaw, 0.1f, 0.95f, 0.95f)
}

/** A move there and back that passes each challenge: yaw for turns, pitch for looks. */
internal val passingMoves = mapOf(
    TurnLeft to listOf(0f, 8f, 15f, 25f, 35f, 27f, 18f, 0f),
    TurnRight to listOf(0f, -8f, -15f, -25f, -35f, -27f, -18f, 0f),
    LookUp to listOf(0f, 8f, 15f, 25f, 35f, 27f, 18f, 0f),
    LookDown to listOf(5f, -4f, -9f, -13f, -20f, -12f, -6f, 5f),
)

/** Sends the frames of a face making the move that passes [challenge]. */
internal fun CameraController.pass(challenge: ChallengeType, id: Int = 1) = passingMoves.getValue(challenge).forEach {
    sendFrame(if (challenge == LookUp || challenge == LookDown) face(pitch = it, id = id) else face(yaw = it, id = id))
}

/** Once a screen shows the liveness camera: creates its surface, lets it start, and shows it a still face. */
internal fun AndroidComposeTestRule<*, ComponentActivity>.startFrontCamera(): CameraController {
    val preview = activity.window.decorView.find<CameraPreview>()!!
    preview._surfaceView.holder.create()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    waitForIdle()
    return preview._source!!.apply { sendFrame(face()) }
}

internal fun SurfaceHolder.create() = (this as ShadowSurfaceView.FakeSurfaceHolder).callbacks.forEach { it.surfaceCreated(this) }

internal inline fun <reified T : View> View.find(): T? = find(T::class.java)

internal fun <T : View> View.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

/** Robolectric's SurfaceView holder has no Surface; this one has, as a device's does. */
@Implements(SurfaceView::class)
class SurfaceViewWithSurface : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        override fun getSurface() = Surface(SurfaceTexture(0))
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
