/*
 * Blurs a bitmap for Picasso by shrinking it to about one-eighth size and filtering it back up. An
 * 800×600 source passes through 101×76, and the +1 keeps tiny sources from reaching zero width.
 */
package com.custom.theme

import android.content.Context
import android.graphics.Bitmap
import com.squareup.picasso.Transformation

class BlurTransformation(context: Context) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val small = Bitmap.createScaledBitmap(source, source.width / 8 + 1, source.height / 8 + 1, true)
        val blurred = Bitmap.createScaledBitmap(small, source.width, source.height, true)
        small.recycle()
        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle()
        return blurred
    }

    override fun key() = "blur"
}
