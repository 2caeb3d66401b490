/*
 * Drives the app from its first screen to the last one it reaches and reports what each screen
 * shows. main runs AppSession through JUnitCore. The test starts BackendServer through
 * TestEnv.server and builds SplashActivity. It then loops: print the visible texts, wait for a
 * started intent or a showing dialog, print any dialog and new toast, and build the next activity
 * from the started intent. The loop ends when nothing was started, and the last activity's decor
 * view is drawn into a PNG.
 */
package com.seldetor.clash

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.seldetor.clash.act.SplashActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app outside Surefire: the back-end stand-in on 127.0.0.1, the device's part, then
 * SplashActivity under Robolectric, following each activity it starts and printing each screen;
 * the last one is written to target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppSession {
    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE cuts off its whole
     * subtree, so a TextView inside a GONE layout is never printed, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun run() {
        val server = TestEnv.server()
        println("back end: ${server.url}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Counts the toasts already reported, so only a toast shown since the previous screen gets
        // printed.
        var toasts = 0
        while (true) {
            println("screen: ${activity.javaClass.simpleName} ${texts(activity.window.decorView)}")
            // waitFor fails with AssertionError after ten seconds. Catching it lets a screen that
            // starts nothing still have its dialog and toast printed before the loop ends.
            val next = try {
                TestEnv.waitFor("next screen") {
                    TestEnv.started() != null || ShadowDialog.getLatestDialog()?.isShowing == true
                }
                TestEnv.started()
            } catch (e: AssertionError) {
                null
            }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("dialog: ${texts(it.window!!.decorView)}")
            }
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            // nextStartedActivity removes the intent from Robolectric's queue, so each started
            // screen is followed once. An empty queue ends the loop.
            val intent = org.robolectric.Shadows.shadowOf(TestEnv.app).nextStartedActivity ?: break
            // The intent's component names the class to build, and passing the intent on gives the
            // new activity its extras.
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        }
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp-xhdpi
        // qualifiers in @Config.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/screenshots/app.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("last screen: ${png.absolutePath}")
        server.stop()
    }
}

fun main() {
    // Exits with 0 only when every test passed and with 1 otherwise, after printing each failure's
    // stack trace.
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
