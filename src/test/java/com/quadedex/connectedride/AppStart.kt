/*
 * Walks the decor view to collect the texts of the first screen, then draws the same view into a
 * bitmap that is written out as a PNG file.
 */
package com.quadedex.connectedride

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quadedex.connectedride.fragments.login_flow.StartFragment
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): MainActivity under Robolectric against the ride-service stand-in; prints the
 * texts of the first screen and saves it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        val activity = launch().get()
        waitForScreen<StartFragment>(activity)
        val root = activity.window.decorView
        // Any view that is not VISIBLE is skipped together with its whole subtree; buttons and
        // edit fields are collected as well, because they subclass TextView.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println("First screen (${top(activity)?.javaClass?.simpleName}): " + texts(root).filter { it.isNotBlank() })
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so compress ignores the quality value of 100.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start-screen.png (${root.width}x${root.height})")
    }
}
