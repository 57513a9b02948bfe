/*
 * Checks PaperRectangle under Robolectric as an activity's content view. Corners go in through
 * initCorners or setCorners and are read back from a recording Canvas passed to onDraw and from
 * corners2Crop. Most tests use an image twice the display area below the status bar, so an image
 * pixel is half a view pixel; touches are dispatched in view pixels.
 */
package com.sample.edgedetection.view

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View.MeasureSpec
import com.sample.edgedetection.CornerDefaults
import com.sample.edgedetection.processor.Corners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.opencv.core.Size
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaperRectangleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = PaperRectangle(activity).also { activity.setContentView(it) }

    /** An image twice the display's usable size, so that image pixels are two view pixels. */
    private fun twiceTheDisplay(): Size {
        val metrics = DisplayMetrics().also { activity.windowManager.defaultDisplay.getMetrics(it) }
        val res = activity.resources
        val statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
        return Size(2.0 * metrics.widthPixels, 2.0 * (metrics.heightPixels - statusBar))
    }

    /**
     * Records each circle's centre in drawing order and the bounds of the latest path, which each
     * drawPath overwrites.
     */
    private class Drawn : Canvas() {
        val circles = mutableListOf<Point>()
        val outline = RectF()
        var outlineEmpty = true
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            circles += Point(cx.toDouble(), cy.toDouble())
        }
        override fun drawPath(path: Path, paint: Paint) {
            outlineEmpty = path.isEmpty
            path.computeBounds(outline, true)
        }
    }

    private fun draw() = Drawn().also { view.onDraw(it) }

    private fun touch(action: Int, x: Float, y: Float): Boolean {
        val time = SystemClock.uptimeMillis()
        return view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun initCornersShowsCornersInViewPixelsAndTakesDefaultsForMissingOnes() {
        val size = twiceTheDisplay()
        view.initCorners(Corners(listOf(Point(40.0, 60.0), Point(400.0, 60.0), Point(400.0, 600.0), null), size), size)
        val drawn = draw()
        val bottomLeft = CornerDefaults.bottomLeft()
        // Handles come out top left, top right, bottom left, bottom right, each halved: (40,60)
        // shows at (20,30), and the default bottom left at half its value.
        assertEquals(listOf(Point(20.0, 30.0), Point(200.0, 30.0), Point(bottomLeft.x / 2, bottomLeft.y / 2), Point(200.0, 300.0)), drawn.circles)
        // The outline's bounds come from the three found corners, since the halved default lies
        // inside them.
        assertEquals(RectF(20f, 30f, 200f, 300f), drawn.outline)
        assertEquals(listOf(Point(40.0, 60.0), Point(400.0, 60.0), Point(400.0, 600.0), bottomLeft), view.corners2Crop)
    }

    @Test
    fun dragMovesOnlyThePickedCornerByTheFingerInImagePixels() {
        val size = twiceTheDisplay()
        view.initCorners(Corners(listOf(Point(40.0, 60.0), Point(400.0, 60.0), Point(400.0, 600.0), Point(40.0, 600.0)), size), size)
        // (198,32) is two view pixels from the top right handle at (200,30), so that corner is
        // picked and the press is taken.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 198f, 32f))
        touch(MotionEvent.ACTION_MOVE, 203f, 37f)
        // The two moves add up to (10,15) view pixels, doubled to (20,30) image pixels, so top
        // right goes from (400,60) to (420,90).
        touch(MotionEvent.ACTION_MOVE, 208f, 47f)
        // On the same vertical as the far top left corner, the near bottom left one is picked.
        touch(MotionEvent.ACTION_DOWN, 20f, 290f)
        // (5,5) view pixels become (10,10) image pixels, moving bottom left from (40,600) to
        // (50,610).
        touch(MotionEvent.ACTION_MOVE, 25f, 295f)
        assertEquals(listOf(Point(40.0, 60.0), Point(420.0, 90.0), Point(400.0, 600.0), Point(50.0, 610.0)), view.corners2Crop)
    }

    @Test
    fun touchesAndHandlesWaitForInitCorners() {
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0f, 0f))
        assertTrue(draw().circles.isEmpty())
    }

    @Test
    fun setCornersScalesByTheMeasuredViewAndPutsMissingCornersAtTheOrigin() {
        // A 400 by 600 image in a 200 by 300 view is halved: (400,500) shows at (200,250), and the
        // missing top right at (0,0) stretches the outline to the origin.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        view.setCorners(Corners(listOf(Point(100.0, 150.0), null, Point(400.0, 500.0), Point(40.0, 600.0)), Size(400.0, 600.0)))
        val drawn = draw()
        assertEquals(RectF(0f, 0f, 200f, 300f), drawn.outline)
        assertTrue(drawn.circles.isEmpty())
    }

    @Test
    fun clearPathLeavesNoOutline() {
        view.initCorners(null, null)
        view.clearPath()
        assertTrue(draw().outlineEmpty)
    }
}
