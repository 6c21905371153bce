/*
 * An image view that stays square by measuring its height from the width spec.
 */
package com.zalratia.disney.tokyo.infrastructure.widget

import android.content.Context
import android.util.AttributeSet

class BPSquareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BPImageView(context, attrs, defStyleAttr) {

    /**
     * Whatever height the parent offers is ignored, so the width spec decides both sides.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width spec for both dimensions keeps the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

}
