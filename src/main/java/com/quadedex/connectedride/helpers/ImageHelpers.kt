/*
 * Loads an image from a content Uri, turns it upright using its MediaStore orientation, and scales
 * it to fit a square bound while keeping its aspect ratio. scaleDown runs the steps in order:
 * decode, ask getOrientation for the angle, rotate with rotateImage if needed, then scale.
 */
package com.quadedex.connectedride.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import kotlin.math.roundToInt

object ImageHelpers
{


    fun scaleDown(context: Context, uri: Uri, maxImageSize: Float, filter: Boolean): Bitmap
    {
        var bitMapImage: Bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val orientation = getOrientation(context, uri)
        // Only 90, 180 and 270 cause a rotation. Any other value, including the -1 returned when
        // the query fails, leaves the bitmap as decoded. If a rotation throws, the unrotated
        // bitmap is kept.
        when (orientation) {
            90 -> try {
                bitMapImage = rotateImage(bitMapImage, 90f)
            } catch (e: Exception) {
            }
            180 -> try {
                bitMapImage = rotateImage(bitMapImage, 180f)
            } catch (e: Exception) {
            }
            270 -> try {
                bitMapImage = rotateImage(bitMapImage, 270f)
            } catch (e: Exception) {
            }
        }
        // The smaller ratio makes the longer side equal maxImageSize. For example, 4000x3000 with
        // a max of 1024 gives a ratio of 0.256 and a result of 1024x768. A small image is scaled
        // up: 500x250 with a max of 1000 gives a ratio of 2 and a result of 1000x500.
        val ratio = minOf((maxImageSize / bitMapImage.width), (maxImageSize / bitMapImage.height))
        val width = (ratio * bitMapImage.width).roundToInt()
        val height = (ratio * bitMapImage.height).roundToInt()

        return Bitmap.createScaledBitmap(bitMapImage, width, height, filter)
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap
    {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Rotating by 90 or 270 swaps the width and height of the new bitmap. Passing true turns
        // on bilinear filtering.
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    // Returns -1 when the query yields no cursor or not exactly one row; the cursor is closed on
    // both paths.
    private fun getOrientation(context: Context, photoUri: Uri): Int
    {
        val cursor = context.applicationContext.contentResolver.query(photoUri,
                arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null
            )
        cursor?.use {
            if (cursor.count == 1)
            {
                cursor.moveToFirst()
                return cursor.getInt(0)
            }
        }
        return -1
    }

}
