package com.peldalor.loc.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Photo decoding for display and for upload. */
object Images {
    /** A thumbnail keeps at least this longest side, in pixels: power-of-two sampling leaves it below twice this. */
    private const val THUMB_SIDE = 1024
    private const val JPEG_QUALITY = 90

    /**
     * Downscaled for display: the sample size comes from the bounds, so the full-size photo is
     * never decoded.
     */
    fun thumbnail(context: Context, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return open(context, uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Cannot decode the photo")
    }

    /** The photo re-encoded as JPEG, base64 without line breaks. An unreadable uri throws. */
    fun toUploadBase64(context: Context, uri: Uri): String {
        val bitmap = open(context, uri).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode the photo")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun open(context: Context, uri: Uri) =
        context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open the photo")
}
