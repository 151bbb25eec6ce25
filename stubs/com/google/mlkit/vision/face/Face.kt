// Stands in for com.google.mlkit.vision.face.Face of ML Kit face detection
// (com.google.mlkit:face-detection), which no Maven repository here serves. A face is built by
// its caller and handed to FaceDetection.queue; only the members the SDK reads are kept.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(
    val boundingBox: Rect,
    val trackingId: Int? = null,
    val headEulerAngleX: Float = 0f,
    val headEulerAngleY: Float = 0f,
    val smilingProbability: Float? = null,
    val leftEyeOpenProbability: Float? = null,
    val rightEyeOpenProbability: Float? = null,
)
