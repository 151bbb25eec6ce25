// Stands in for com.google.mlkit.vision.face.FaceDetectorOptions of ML Kit face detection
// (com.google.mlkit:face-detection), which no Maven repository here serves. Same constants and
// defaults as the library: no landmarks, no contours, no classification, fast mode, no tracking.
package com.google.mlkit.vision.face

data class FaceDetectorOptions(
    val landmarkMode: Int,
    val classificationMode: Int,
    val contourMode: Int,
    val performanceMode: Int,
    val isTrackingEnabled: Boolean,
) {
    class Builder {
        private var landmarkMode = LANDMARK_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var contourMode = CONTOUR_MODE_NONE
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var trackingEnabled = false

        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun enableTracking() = apply { trackingEnabled = true }

        fun build() = FaceDetectorOptions(landmarkMode, classificationMode, contourMode, performanceMode, trackingEnabled)
    }

    companion object {
        const val LANDMARK_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}
