package app.liveness

import android.hardware.Camera
import com.taldavex.sdk.SelfSDK

/**
 * Looks for the front camera among the device's cameras and logs what it finds. frontCameraId is
 * -1 when the device has none.
 */
class FrontCameraProbe {
    val frontCameraId: Int

    init {
        val cameraCount = Camera.getNumberOfCameras()
        val info = Camera.CameraInfo()
        frontCameraId = (0 until cameraCount).firstOrNull { id ->
            Camera.getCameraInfo(id, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: -1
        SelfSDK.logDebug("cameras: $cameraCount, front camera: $frontCameraId")
    }
}
