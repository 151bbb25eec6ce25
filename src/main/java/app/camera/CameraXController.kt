/*
 * Binds the back camera through CameraX to a PreviewView and an ImageAnalysis stream, and hands
 * each analyzed frame to a detector that draws on a GraphicOverlay. The target size is computed
 * once, at construction, from the PreviewView's dimensions at that moment. start obtains the
 * camera provider asynchronously and binds on the main thread. After each bind, the first frame
 * sets the overlay's preview size from its rotation. Errors in binding or analysis are logged and
 * not rethrown.
 */
package app.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.taldavex.sdk.SelfSDK

class CameraXController(
    @JvmField val context: Context,
    @JvmField val lifecycleOwner: LifecycleOwner,
    @JvmField val previewView: PreviewView,
    @JvmField val graphicOverlay: GraphicOverlay,
    highRes: Boolean,
) {
    /**
     * Half the view width clamped between 480 and maxWidth, with a height that keeps the view's
     * aspect ratio.
     */
    @JvmField val targetSize: Size
    @JvmField var cameraProvider: ProcessCameraProvider? = null
    @JvmField var firstFrame = false

    init {
        val maxWidth = if (highRes) 720 else 480
        SelfSDK.logDebug("[debug] previewView size ${previewView.width} ${previewView.height} ${previewView.scaleType.name} ${previewView.viewPort?.aspectRatio}")

        // The upper bound is checked first, so with highRes false (maxWidth 480) every branch
        // yields 480. With highRes true and a 1080x2340 view, half the width is 540, which is in
        // range, giving 540x1170 after integer division.
        val targetWidth = when {
            previewView.width / 2 > maxWidth -> maxWidth
            previewView.width / 2 < 480 -> 480
            else -> previewView.width / 2
        }
        val targetHeight = targetWidth * previewView.height / previewView.width
        targetSize = android.util.Size(targetWidth, targetHeight)

        SelfSDK.logDebug("[debug] resolution:$targetSize - ratio:${previewView.viewPort?.aspectRatio?.toFloat()}")
    }

    fun start(visionImageProcessor: BaseDetector<*>) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor only after the future completes, so the get() in
        // bindCamera does not block.
        cameraProviderFuture.addListener({
            bindCamera(cameraProviderFuture, visionImageProcessor)
        }, ContextCompat.getMainExecutor(context))
    }

    private fun bindCamera(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        visionImageProcessor: BaseDetector<*>
    ) {
        try {
            // One selector is shared by preview and analysis, so both pick sizes by the same
            // rules. They take the size nearest targetSize, trying higher sizes before lower. They
            // drop sizes over 960 on the filtered side and prefer 16:9.
            val res = ResolutionSelector
                .Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        targetSize,
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
                .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
                .setResolutionFilter { supportedSizes, rotationDegrees ->
                    filterOutImageSizeBiggerThan720p(supportedSizes, rotationDegrees)
                }
                .setAspectRatioStrategy(
                    AspectRatioStrategy(
                        AspectRatio.RATIO_16_9,
                        AspectRatioStrategy.FALLBACK_RULE_AUTO
                    )
                )
                .build()

            cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().setResolutionSelector(res).build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            val analysisSelector = ImageAnalysis.Builder()
                .setResolutionSelector(res)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            // Set before every bind so the overlay size is taken again from the next first frame.
            firstFrame = true
            analysisSelector.setAnalyzer(
                ContextCompat.getMainExecutor(context)
            ) { imageProxy: ImageProxy ->
                analyzeImage(imageProxy, visionImageProcessor)
            }

            // Clears use cases from any earlier start before the new ones are attached to the
            // lifecycle.
            cameraProvider?.unbindAll()
            val camera: Camera? = cameraProvider?.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysisSelector
            )

            camera?.cameraControl?.enableTorch(false)

            // Camera2 interop is used only to log the YUV_420_888 output sizes; nothing here
            // depends on them.
            camera?.let {
                val camera2Info = Camera2CameraInfo.from(it.cameraInfo)
                val cameraId = camera2Info.cameraId

                val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)

                val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val allSizes = streamMap?.getOutputSizes(ImageFormat.YUV_420_888)

                SelfSDK.logDebug("available analysis sizes:\n${allSizes?.joinToString("\n") { it.toString() }}")
            }
        } catch (exception: Exception) {
            SelfSDK.logDebug(exception.stackTraceToString())
        }
    }

    private fun analyzeImage(
        imageProxy: ImageProxy,
        visionImageProcessor: BaseDetector<*>
    ) {
        // Exceptions are caught per frame and logged rather than thrown to the executor.
        try {
            // The overlay size is set from the first analyzed frame only
            if (firstFrame) {
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees

                SelfSDK.logDebug("imageProxy rotation:$rotationDegrees")
                // At 0 or 180 degrees the frame is already upright. At 90 or 270 its sides are
                // swapped, so a 640x480 frame at 90 gives an overlay size of 480x640. The false
                // flag matches the back camera bound above.
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    graphicOverlay.setPreviewSize(imageProxy.width, imageProxy.height, false)
                } else {
                    graphicOverlay.setPreviewSize(imageProxy.height, imageProxy.width, false)
                }

                firstFrame = false
            }

            SelfSDK.logDebug("image proxy w:${imageProxy.width} h:${imageProxy.height}")

            visionImageProcessor.detect(imageProxy, graphicOverlay)

        } catch (ex: Exception) {
            SelfSDK.logDebug(ex.stackTraceToString())
        }
    }

    companion object {
        private fun filterOutImageSizeBiggerThan720p(
            supportedSizes: List<Size>,
            rotationDegrees: Int
        ): List<Size> {
            SelfSDK.logDebug("supportedSizes $rotationDegrees:\n${supportedSizes.joinToString("\n") { it.toString() }}")

            // Keeps sizes whose width (rotation 0 or 180) or height (rotation 90 or 270) is at
            // most 960. At rotation 0, 1280x720 is dropped and 960x540 is kept.
            return if (rotationDegrees == 0 || rotationDegrees == 180) {
                return supportedSizes.filter { size ->
                    size.width <= 960
                }
            } else {
                return supportedSizes.filter { size ->
                    size.height <= 960
                }
            }

        }
    }
}
