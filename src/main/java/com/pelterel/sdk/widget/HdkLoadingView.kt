/*
 * Draws a spinner of twelve rounded petals around the view's centre, each more opaque than the one
 * before, and animates it by advancing step and posting a redraw every 80 ms while the view is
 * shown.
 */
package com.pelterel.sdk.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 加载动画：一圈花瓣，显示时转动
 */
class HdkLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val petal = RectF()
    private var step = 0

    init {
        paint.color = Color.parseColor("#FF5000")
    }

    fun setPetalColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Petals reach from the radius to half of it and are a quarter radius wide; a 96-pixel
        // view gives radius 48 and petals 12 wide and 24 long.
        val radius = Math.min(width, height) / 2f
        petal.set(-radius / 8, -radius, radius / 8, -radius / 2)
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(step * 360f / PETALS)
        for (i in 0 until PETALS) {
            // Alpha runs 21, 42, … 255 for i from 0 to 11, so the last petal drawn is fully
            // opaque.
            paint.alpha = 255 * (i + 1) / PETALS
            canvas.drawRoundRect(petal, radius / 8, radius / 8, paint)
            canvas.rotate(360f / PETALS)
        }
        canvas.restore()
        // Once the view is no longer shown, no further redraw is posted and the animation stops.
        if (isShown) {
            step = (step + 1) % PETALS
            postInvalidateDelayed(80)
        }
    }

    companion object {
        private const val PETALS = 12
    }
}
