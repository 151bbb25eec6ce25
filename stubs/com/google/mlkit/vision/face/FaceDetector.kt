// Stands in for com.google.mlkit.vision.face.FaceDetector of ML Kit face detection
// (com.google.mlkit:face-detection), which no Maven repository here serves. process() answers a
// frame with the next list handed to FaceDetection.queue (none when it is empty), keeping only
// what the options ask for: no tracking id without tracking, no probabilities without
// classification. A closed detector fails every frame, as the library's does.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
        val faces = FaceDetection.queue.poll() ?: emptyList()
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        return Tasks.forResult(faces.map { face ->
            Face(
                boundingBox = face.boundingBox,
                trackingId = if (options.isTrackingEnabled) face.trackingId else null,
                headEulerAngleX = face.headEulerAngleX,
                headEulerAngleY = face.headEulerAngleY,
                smilingProbability = if (classify) face.smilingProbability else null,
                leftEyeOpenProbability = if (classify) face.leftEyeOpenProbability else null,
                rightEyeOpenProbability = if (classify) face.rightEyeOpenProbability else null,
            )
        })
    }

    override fun close() {
        closed = true
    }
}
