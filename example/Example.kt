// The hosts' part, run by the README's commands and left out of the test run: Android shows the
// view in an Activity, and the Flutter engine (the stand-in in stubs/) loads the plugin. Robolectric
// stands in for the device.
import android.app.Activity
import android.view.MotionEvent
import com.sample.edgedetection.processor.Corners
import com.sample.edgedetection.view.PaperRectangle
import com.zenlevik.pdf_password.PdfPasswordPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.opencv.core.Size
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    /** "x,y;x,y;..." with an empty place for a missing point. */
    private fun points(text: String) = text.split(";").map { point ->
        point.takeIf { it.isNotBlank() }?.split(",")?.let { Point(it[0].trim().toDouble(), it[1].trim().toDouble()) }
    }

    @Test
    fun view() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PaperRectangle(activity).also { activity.setContentView(it) }
        // The size property is "width,height"; destructuring takes its first two numbers, so a
        // missing property or fewer than two numbers throws, and extra ones are ignored.
        val (width, height) = System.getProperty("size").split(",").map { it.trim().toDouble() }
        val size = Size(width, height)
        // The same Size goes inside Corners and as the second argument; a blank place in corners,
        // as in "40,60;400,60;;40,600", gives a null third corner.
        view.initCorners(Corners(points(System.getProperty("corners")), size), size)
        // A drag "x,y;x,y" presses at the first point and moves to the second; a blank point
        // throws at !!, and a third point is ignored.
        System.getProperty("drag")?.let { drag ->
            val (press, move) = points(drag).map { it!! }
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to press, MotionEvent.ACTION_MOVE to move)) {
                // Both events carry time 0 and no meta state, and their coordinates are view
                // pixels.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x.toFloat(), at.y.toFloat(), 0))
            }
        }
        println("corners2Crop: ${view.corners2Crop}")
    }

    @Test
    fun plugin() {
        val engine = FlutterEngine()
        PdfPasswordPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine))
        // Empty pieces are dropped, so a missing or empty property sends an empty list, and "a,,b"
        // sends two arguments.
        val args = System.getProperty("args", "").split(",").filter { it.isNotEmpty() }
        engine.dartExecutor.send("pdf_password", MethodCall(System.getProperty("method"), args), object : MethodChannel.Result {
            override fun success(result: Any?) = println("reply: $result")
            // An unknown method and a channel with no handler both end here.
            override fun notImplemented() = println("reply: not implemented")
        })
    }
}
