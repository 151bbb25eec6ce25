package com.taldavex.sdk.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.navigation.NavController
import com.taldavex.common.Logger
import com.taldavex.sdk.SelfSDK
import com.taldavex.sdk.utils.ImageUtil
import com.taldavex.sdk.utils.toByteArray

/**
 * Takes the picture of the document's front from the manual capture: stores it upright and
 * moves on to the back side. A failed capture leaves the screen as it is for another try.
 */
internal class CaptureCallback(
    private val navController: NavController,
    private val routes: DocumentRoute,
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        val rotation = image.imageInfo.rotationDegrees
        val picture = image.toBitmap().let {
            if (rotation == 0) it
            else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
        }
        image.close()

        val resizedFrontPic = ImageUtil.reduceImageSize(picture)
        frontImage = resizedFrontPic.toByteArray()
        Logger.d("front capture size:${frontImage.size} - width:${resizedFrontPic.width} - height:${resizedFrontPic.height}")

        navController.navigate(routes.iDDocumentCaptureBackIntro)
    }

    override fun onError(exception: ImageCaptureException) {
        SelfSDK.logDebug(exception.stackTraceToString())
    }
}
