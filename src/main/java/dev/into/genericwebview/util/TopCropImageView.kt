/*
 * Places the drawable through its own image matrix, rebuilt each time the view's frame is set,
 * rather than through a built-in scale type.
 */
package dev.into.genericwebview.util

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Scales its image to cover the whole view, keeping the aspect ratio, and crops what is left over
 * from the bottom and evenly from both sides, so the top of the image always shows.
 */
class TopCropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        drawable?.let {
            val width = (r - l - paddingLeft - paddingRight).toFloat()
            val height = (b - t - paddingTop - paddingBottom).toFloat()
            if (it.intrinsicWidth > 0 && it.intrinsicHeight > 0) {
                // The larger ratio makes the image cover both sides: a 100x200 image in a 300x300
                // area gets scale 3, becomes 300x600, and loses 300 pixels at the bottom.
                val scale = maxOf(width / it.intrinsicWidth, height / it.intrinsicHeight)
                imageMatrix = Matrix().apply {
                    setScale(scale, scale)
                    // Only the horizontal overflow is centred; with no vertical shift the image's
                    // top stays at the view's top.
                    postTranslate((width - it.intrinsicWidth * scale) / 2, 0f)
                }
            }
        }
        return changed
    }
}
