package com.zalratia.disney.tokyo.infrastructure.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.zalratia.disney.tokyo.infrastructure.util.PagingTouchHandler

class BPPullableFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val pullHelper: PagingTouchHandler = PagingTouchHandler(context)

    fun setOnPullEventListener(listener: PagingTouchHandler.PagingListener) {
        pullHelper.setListener(listener)
    }

    /**
     * The pull handler sees every event of the gesture, also after a drag start has disallowed
     * interception; it consumes none, so normal dispatch follows.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return pullHelper.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
    }
}
