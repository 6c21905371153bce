/*
 * Converts sizes in density-independent pixels to whole screen pixels for the given context's
 * display.
 */
package com.zalratia.disney.tokyo.infrastructure.util

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

object DimensionUtil {

    fun dpToPx(dp: Int, context: Context): Int {
        // The result is rounded, not truncated: at density 1.5, 5 dp is 7.5 px and becomes 8.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).roundToInt()
    }

}
