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
     * Once the pull handler returns true, the children get ACTION_CANCEL and the rest of the
     * gesture goes to this layout. Otherwise normal interception applies.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return pullHelper.onTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }
}
