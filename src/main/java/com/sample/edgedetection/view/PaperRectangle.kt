/*
 * Draws a four-sided outline over a preview and lets the user drag its corners with a finger.
 * Corner points arrive in image pixels through initCorners or setCorners and are divided by
 * per-axis scale factors into view pixels. They are then kept as four mutable Points that the
 * path, the touch handler and onDraw all read. Dragging changes a Point in place and rebuilds the
 * path, and corners2Crop multiplies the same Points back into image pixels. initCorners must run
 * before touches are accepted or corner handles are drawn.
 */
package com.sample.edgedetection.view

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.sample.edgedetection.CornerDefaults
import com.sample.edgedetection.processor.Corners
import org.opencv.core.Point
import org.opencv.core.Size
import kotlin.math.hypot

/**
 * View that draws the paper rectangle and lets the user drag its corners
 */
class PaperRectangle : View {
    private val linePaint = Paint()
    private val circlePaint = Paint()
    /**
     * Image pixels per view pixel on each axis; corners are divided by these for display and
     * multiplied by them for cropping.
     */
    private var scaleX = 1.0
    private var scaleY = 1.0
    private var topLeft = Point(0.0, 0.0)
    private var topRight = Point(0.0, 0.0)
    private var bottomRight = Point(0.0, 0.0)
    private var bottomLeft = Point(0.0, 0.0)
    private val cornerPath = Path()
    /**
     * Set only by initCorners; until then touches are ignored and the corner circles are not
     * drawn, though a path built by setCorners is still drawn.
     */
    private var hasCorners = false
    /**
     * Holds a reference to one of the four corner Points, not a copy, so shifting its coordinates
     * moves that corner itself.
     */
    private var selectedCorner = Point(0.0, 0.0)
    /**
     * Last pointer position, used to turn each move event into a delta.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    /**
     * The constructor for the PaperRectangle
     */
    constructor(context: Context) : super(context) {
        // Blue 6 px stroke whose outline corners are rounded with a 10 px radius; the same setup
        // is repeated in every constructor.
        linePaint.apply {
            color = Color.BLUE
            isAntiAlias = true
            isDither = true
            strokeWidth = 6f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(10f)
        }
        // Grey 4 px outline used for the corner handle circles drawn in onDraw.
        circlePaint.apply {
            color = Color.LTGRAY
            isDither = true
            isAntiAlias = true
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }
    }


    /**
     * The constructor for the PaperRectangle
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        linePaint.apply {
            color = Color.BLUE
            isAntiAlias = true
            isDither = true
            strokeWidth = 6f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(10f)
        }
        circlePaint.apply {
            color = Color.LTGRAY
            isDither = true
            isAntiAlias = true
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }
    }

    /**
     * The constructor for the PaperRectangle
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        linePaint.apply {
            color = Color.BLUE
            isAntiAlias = true
            isDither = true
            strokeWidth = 6f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            pathEffect = CornerPathEffect(10f)
        }
        circlePaint.apply {
            color = Color.LTGRAY
            isDither = true
            isAntiAlias = true
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }
    }

    /**
     * This function takes the corners of the image and compute the resized corners
     * based on the size of the preview surface.
     */
    fun initCorners(corners: Corners?, size: Size?) {
        hasCorners = true
        // A null corners object falls back to the CornerDefaults points for all four corners.
        topLeft = corners?.corners?.get(0) ?: CornerDefaults.topLeft()
        topRight = corners?.corners?.get(1) ?: CornerDefaults.topRight()
        bottomRight = corners?.corners?.get(2) ?: CornerDefaults.bottomRight()
        bottomLeft = corners?.corners?.get(3) ?: CornerDefaults.bottomLeft()
        val displaymetrics = DisplayMetrics()
        // Requires the view's context to be an Activity; any other context makes this cast throw.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        // If the status_bar_height resource is not found, the id is 0 and the full screen height
        // is used.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        // Example: an image 1920 wide on a 1080 px wide screen gives scaleX of about 1.78, so a
        // corner at x 960 is drawn at x 540; with no size both scales stay 1.0 and corners are
        // used as given.
        scaleX =
            if (size != null) size.width / displaymetrics.widthPixels else 1.0
        scaleY =
            if (size != null) size.height / (displaymetrics.heightPixels - statusBarHeight) else 1.0
        // Corners must be scaled into view pixels before the path is built, since updatePath reads
        // them as they stand.
        normalizeCorners()
        updatePath()
    }

    /**
     * This function returns the resized corners of the rectangle which was formed by user interaction
     */
    val corners2Crop: List<Point>
        get() {
            // Multiplies the stored Points in place, so after this read the view's own corners are
            // in image pixels too and a second read scales them again; example: with scaleX 2.0, a
            // corner dragged to x 300 is returned at x 600.
            topLeft.x *= scaleX
            topLeft.y *= scaleY
            topRight.x *= scaleX
            topRight.y *= scaleY
            bottomRight.x *= scaleX
            bottomRight.y *= scaleY
            bottomLeft.x *= scaleX
            bottomLeft.y *= scaleY
            return listOf(topLeft, topRight, bottomRight, bottomLeft)
        }

    /**
     * This function is used in identifying the corner on the users touch interaction with
     * the surface.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here means the gesture is not consumed at all.
        if (!hasCorners) {
            return false
        }
        if (event.action == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.x
            lastTouchY = event.y
            // Picks the corner with the smallest straight-line distance to the touch; the list
            // always has four items, so the topLeft fallback is not reached.
            selectedCorner =
                listOf(topLeft, topRight, bottomRight, bottomLeft).minByOrNull {
                    hypot(it.x - event.x, it.y - event.y)
                } ?: topLeft
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // Example: last touch (100, 100) and a move to (110, 95) shift the selected corner by
            // +10 and -5 view pixels.
            selectedCorner.x += (event.x - lastTouchX)
            selectedCorner.y += (event.y - lastTouchY)
            updatePath()
            // Stored after applying the delta so the next move is measured from this position.
            lastTouchX = event.x
            lastTouchY = event.y
        }
        // Consuming the event, including ACTION_DOWN, is what keeps the following move events
        // coming to this view.
        return true
    }

    /**
     * Updates the current corners of the rectangle
     */
    fun setCorners(crop: Corners) {
        val processedSize = crop.size
        // Scales come from the view's measured size rather than the display, so this is meant to
        // run after layout; both are Doubles from dividing the Size fields by Ints.
        scaleX = processedSize.width / measuredWidth
        scaleY = processedSize.height / measuredHeight
        // A missing corner is placed at the origin instead of at a CornerDefaults point.
        topLeft = crop.corners[0] ?: Point(0.0, 0.0)
        topRight = crop.corners[1] ?: Point(0.0, 0.0)
        bottomRight = crop.corners[2] ?: Point(0.0, 0.0)
        bottomLeft = crop.corners[3] ?: Point(0.0, 0.0)
        Log.i("PaperProcessor", "POINTS ------>  " + topLeft.toString() + " corners")
        normalizeCorners()
        // Builds the same closed outline as updatePath, in the order top-left, top-right,
        // bottom-right, bottom-left.
        cornerPath.reset()
        cornerPath.moveTo(topLeft.x.toFloat(), topLeft.y.toFloat())
        cornerPath.lineTo(topRight.x.toFloat(), topRight.y.toFloat())
        cornerPath.lineTo(bottomRight.x.toFloat(), bottomRight.y.toFloat())
        cornerPath.lineTo(bottomLeft.x.toFloat(), bottomLeft.y.toFloat())
        cornerPath.close()
        invalidate()
    }

    /**
     * Update the current path of rectangle
     */
    private fun updatePath() {
        // Rebuilds the outline from scratch on each call; invalidate then schedules onDraw to
        // paint it.
        cornerPath.reset()
        cornerPath.moveTo(topLeft.x.toFloat(), topLeft.y.toFloat())
        cornerPath.lineTo(topRight.x.toFloat(), topRight.y.toFloat())
        cornerPath.lineTo(bottomRight.x.toFloat(), bottomRight.y.toFloat())
        cornerPath.lineTo(bottomLeft.x.toFloat(), bottomLeft.y.toFloat())
        cornerPath.close()
        invalidate()
    }

    /**
     * Clear the path of the rectangle from the view
     */
    fun clearPath(){
        // Only the path is emptied; corner Points and hasCorners stay, so handles are still drawn
        // and a drag rebuilds the outline.
        cornerPath.reset()

        invalidate()

    }


    /**
     * Normalize the corners of the rectangle
     */
    private fun normalizeCorners() {
        // Divides in place, the inverse of the multiplication in corners2Crop.
        topLeft.x /= scaleX
        topLeft.y /= scaleY
        topRight.x /= scaleX
        topRight.y /= scaleY
        bottomRight.x /= scaleX
        bottomRight.y /= scaleY
        bottomLeft.x /= scaleX
        bottomLeft.y /= scaleY
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The path is drawn even when it has been reset, which paints nothing.
        canvas.drawPath(cornerPath, linePaint)
        if (hasCorners) {
            // Each handle is a 20 px radius circle centred on its corner.
            canvas.drawCircle(
                topLeft.x.toFloat(),
                topLeft.y.toFloat(),
                20f,
                circlePaint
            )
            canvas.drawCircle(
                topRight.x.toFloat(),
                topRight.y.toFloat(),
                20f,
                circlePaint
            )
            canvas.drawCircle(
                bottomLeft.x.toFloat(),
                bottomLeft.y.toFloat(),
                20f,
                circlePaint
            )
            canvas.drawCircle(
                bottomRight.x.toFloat(),
                bottomRight.y.toFloat(),
                20f,
                circlePaint
            )
        }
    }
}
