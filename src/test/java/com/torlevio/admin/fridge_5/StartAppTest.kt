/*
 * Starts the launcher activity under Robolectric on a fixed 360x640dp xhdpi screen, prints its
 * visible views, and saves a PNG of the rendered window. start builds MainActivity through setup,
 * then reads the decor view for printing and drawing; it passes when target/screenshot.png is
 * non-empty.
 */
package com.torlevio.admin.fridge_5

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torlevio.admin.fridge_5.activity.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The README's start command: the launcher under Robolectric, its screen printed and saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs tasks posted to the main looper during start-up, so their effects show in the tree
        // and screenshot.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("Screen of ${activity.javaClass.simpleName}, titled \"${activity.title}\":")
        printViews(root, "  ")
        // Sizes come from the laid-out decor view; createBitmap throws if either is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshot.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to ${out.absolutePath}")
        assertTrue(out.length() > 0)
    }

    private fun printViews(view: View, indent: String) {
        // Skips invisible or gone views together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // Only positive ids are named, so views without an id (View.NO_ID is -1) print no id.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        // Views with neither text nor id are not printed, yet their children still get one more
        // indent level.
        if (text.isNotEmpty() || id.isNotEmpty()) println(indent + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
