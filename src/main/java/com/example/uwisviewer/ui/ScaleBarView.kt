/*
 * Draws a map scale bar, half black and half white, with a distance label above it, so that the
 * bar spans a round distance on the attached MapLibre map. attachTo stores the map and the view it
 * is shown in, and registers camera move and idle listeners that redraw the bar. Those listeners
 * are removed when this view leaves the window and added again when it returns. onDraw turns the
 * bar's own position into map-view coordinates and asks ScaleBarMath for the length, measuring
 * with MeasureMath along a horizontal line. It draws nothing when any input is unavailable.
 */
package com.example.uwisviewer.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.example.uwisviewer.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.maplibre.android.maps.MapLibreMap

class ScaleBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {
    /**
     * map and mapView stay null until attachTo, and onDraw returns early while either is null.
     */
    private var map: MapLibreMap? = null
    private var mapView: View? = null
    /**
     * Keeps listeners from being added twice, and keeps removal from running when nothing is
     * registered.
     */
    private var listening = false
    /**
     * Reused on every draw to receive window positions without allocating new arrays.
     */
    private val rulerLocation = IntArray(2)
    private val mapLocation = IntArray(2)
    /**
     * Upper limit on the bar's width, and the minimum measured width.
     */
    private val targetPx: Float get() = dp(100f)
    private val textSizePx by lazy { resources.getDimension(R.dimen.text_12sp) }
    private val paintWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val paintBlack = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val paintFrame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66000000
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
    }
    private val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = textSizePx
    }
    /**
     * Copies paintText so the size matches; drawing this stroke under the white fill gives the
     * label a black outline.
     */
    private val textOutline = Paint(paintText).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
        strokeJoin = Paint.Join.ROUND
    }
    private val cameraMoveListener = MapLibreMap.OnCameraMoveListener { invalidate() }
    private val cameraIdleListener = MapLibreMap.OnCameraIdleListener { invalidate() }

    fun attachTo(map: MapLibreMap, mapView: View) {
        // Removes the listeners from any earlier map before its reference is replaced.
        detachListeners()
        this.map = map
        this.mapView = mapView
        attachListeners()
        // Schedules a first draw without waiting for the camera to move.
        postInvalidateOnAnimation()
    }

    private fun attachListeners() {
        if (listening) return
        // Does nothing before attachTo, so onAttachedToWindow can run first.
        val map = this.map ?: return
        map.addOnCameraMoveListener(cameraMoveListener)
        map.addOnCameraIdleListener(cameraIdleListener)
        listening = true
    }

    private fun detachListeners() {
        if (!listening) return
        map?.let { liveMap ->
            runCatching { liveMap.removeOnCameraMoveListener(cameraMoveListener) }
            runCatching { liveMap.removeOnCameraIdleListener(cameraIdleListener) }
        }
        listening = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachListeners()
    }

    override fun onDetachedFromWindow() {
        detachListeners()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val metrics = paintText.fontMetrics
        // Wide enough for the target width or the label "10000 km", whichever is larger.
        val width = ceil(max(targetPx, paintText.measureText("10000 km"))
            + paddingLeft + paddingRight).toInt()
        // One line of text plus 12 dp, made of the 6 dp bar and the 6 dp gap above it.
        val height = ceil(metrics.descent - metrics.ascent + dp(12f)
            + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val map = this.map ?: return
        val source = mapView ?: return
        if (source.width <= 0 || source.height <= 0) return

        val left = paddingLeft.toFloat()
        val bottom = height - paddingBottom.toFloat()
        val top = bottom - dp(6f)
        // Position of the bar's left middle point in the map view's coordinates
        getLocationInWindow(rulerLocation)
        source.getLocationInWindow(mapLocation)
        val sourceX = left + rulerLocation[0] - mapLocation[0]
        val sourceY = (top + bottom) / 2f + rulerLocation[1] - mapLocation[1]
        // No bar is drawn when its left middle point lies left of the map, above it, or below it.
        if (sourceX < 0f || sourceY < 0f || sourceY >= source.height) return

        // Limited by the target width, this view's inner width, and the map width remaining to the
        // right of the bar.
        val availableWidth = min(targetPx, min(width - paddingRight - left, source.width - sourceX))
        // Projection exceptions and a null result from ScaleBarMath both end the draw with no bar.
        val bar = runCatching {
            val origin = map.projection.fromScreenLocation(PointF(sourceX, sourceY))
            ScaleBarMath.calculate(availableWidth) { offset ->
                val end = map.projection.fromScreenLocation(PointF(sourceX + offset, sourceY))
                MeasureMath.between(
                    origin.latitude, origin.longitude,
                    end.latitude, end.longitude).meters
            }
        }.getOrNull() ?: return

        val barRight = left + bar.pixels
        val middle = left + bar.pixels / 2f
        // Black left half, white right half, then a translucent frame around the whole bar.
        canvas.drawRect(left, top, middle, bottom, paintBlack)
        canvas.drawRect(middle, top, barRight, bottom, paintWhite)
        canvas.drawRect(left, top, barRight, bottom, paintFrame)

        val label = formatMeters(bar.meters)
        // Places the baseline so the text's descent ends 6 dp above the bar.
        val textY = top - dp(6f) - paintText.fontMetrics.descent
        canvas.drawText(label, left, textY, textOutline)
        canvas.drawText(label, left, textY, paintText)
    }

    private fun formatMeters(meters: Double): String {
        // For example, 2000 gives "2 km" and 500 gives "500 m", with up to six fraction digits and
        // the default locale's decimal separator.
        val value = if (meters >= 1000.0) meters / 1000.0 else meters
        val unit = if (meters >= 1000.0) "km" else "m"
        return DecimalFormat(
            "0.######", DecimalFormatSymbols(Locale.getDefault())).format(value) +
            " " + unit
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density
}
