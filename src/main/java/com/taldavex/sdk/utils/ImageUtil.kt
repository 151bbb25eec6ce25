/*
 * Image helpers for shrinking a bitmap to a size and byte limit, writing it to a file, and reading
 * or applying the EXIF orientation. The two orientation helpers differ in source: one reads an
 * open stream and returns the raw tag, the other reads a file path and returns a bitmap turned to
 * match that tag.
 */
package com.taldavex.sdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.annotation.Keep
import androidx.exifinterface.media.ExifInterface
import com.taldavex.sdk.SelfSDK
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

@Keep
class ImageUtil {

    companion object {
        /**
         * Limits apply in turn, dimensions first, then encoded bytes; the byte check starts from
         * the PNG encoding of toByteArray, so a bitmap whose PNG already fits skips the JPEG
         * passes.
         */
        fun reduceImageSize(bitmap: Bitmap, maxSize: Int = 5000000, maxDimension: Int = 2048): Bitmap {
            var reduced = bitmap
            // Scale the longer side down to maxDimension, keeping the aspect ratio.
            if(reduced.width > maxDimension || reduced.height > maxDimension) {
                // For example, 4000x3000 gives scale 1.33 and 2048x1536; 3000x4000 gives 0.75 and
                // 1536x2048; a square gives maxDimension on both sides.
                val scale = reduced.width.toFloat()/bitmap.height
                var newWidth = maxDimension
                var newHeight = maxDimension
                if(scale > 1) {
                    newHeight = (maxDimension/scale).toInt()
                } else {
                    newWidth = (maxDimension*scale).toInt()
                }
                reduced = Bitmap.createScaledBitmap(reduced, newWidth, newHeight, false)
            }

            // Lower the JPEG quality in steps of 5 until the encoded size fits maxSize.
            var compressed = reduced.toByteArray()
            // Quality 95 marks that no JPEG pass ran; the first pass encodes at 90.
            var quality = 95
            var byteCount = compressed.size
            while (byteCount > maxSize) {
                quality -= 5
                val stream = ByteArrayOutputStream()
                reduced.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                compressed = stream.toByteArray()
                byteCount = compressed.size
            }

            if(quality != 95) {
                // The returned bitmap is decoded from the last JPEG bytes, so it carries that
                // quality loss, and the logged byteCount is that JPEG size.
                reduced = BitmapFactory.decodeByteArray(compressed, 0, compressed.size);
            }
            SelfSDK.logDebug("reduced result: ${reduced.width} ${reduced.height} ${byteCount}");
            return reduced
        }

        /**
         * The stream is flushed and closed even if compress throws; if opening the file fails, out
         * stays null and the exception reaches the caller.
         */
        fun saveBitmapToFile(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat, quality: Int) {
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                bitmap.compress(format, quality, out)
            } finally {
                out?.flush()
                out?.close()
            }
        }

        /**
         * Returns the raw EXIF orientation tag, or 1 for a null stream, a missing tag or an
         * IOException; the stream is read but not closed here.
         */
        fun getImageOrientation(image: InputStream?): Int {
            var orientation = 1
            if (image == null) return 1
            try {
                val exif = ExifInterface(image)
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return orientation
        }

        /**
         * Rotations of 90, 180 and 270 and the two flips return a new bitmap, while any other tag
         * returns the same instance; an exception from reading EXIF at the path reaches the
         * caller.
         */
        fun modifyOrientation(bitmap: Bitmap, filePath: String): Bitmap {
            val ei = ExifInterface(filePath)
            val orientation: Int = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    val matrix = Matrix()
                    matrix.postRotate(90f)
                    // A 90 degree turn swaps the output's width and height; the filter flag
                    // smooths the resampling.
                    val bmRotated: Bitmap =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    return bmRotated
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    val matrix = Matrix()
                    matrix.postRotate(180f)
                    val bmRotated: Bitmap =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    return bmRotated
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    val matrix = Matrix()
                    matrix.postRotate(270f)
                    val bmRotated: Bitmap =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    return bmRotated
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    val matrix = Matrix()
                    matrix.preScale(-1f, 1f)
                    val bmRotated: Bitmap =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    return bmRotated
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    val matrix = Matrix()
                    matrix.preScale(1f, -1f)
                    val bmRotated: Bitmap =
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    return bmRotated
                }
                else -> return bitmap
            }
        }
    }

}
