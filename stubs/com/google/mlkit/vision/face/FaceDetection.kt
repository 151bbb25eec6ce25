// Stands in for com.google.mlkit.vision.face.FaceDetection of ML Kit face detection
// (com.google.mlkit:face-detection), which no Maven repository here serves. It finds no faces in
// images by itself: the caller hands the faces of each coming frame to queue.
package com.google.mlkit.vision.face

import java.util.concurrent.ConcurrentLinkedQueue

object FaceDetection {
    /** The faces of the coming frames, one list a frame, taken in order by FaceDetector.process. */
    val queue = ConcurrentLinkedQueue<List<Face>>()

    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
