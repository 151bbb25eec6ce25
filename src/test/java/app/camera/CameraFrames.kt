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
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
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
