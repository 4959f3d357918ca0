/*
 * Runs the whole app under Robolectric and records what each bottom navigation screen shows, as
 * text on standard output and as a PNG image. For each screen it selects the tab and drains the
 * main looper so the navigation takes effect. It then measures, lays out and draws the window's
 * decor view at a fixed 1080 × 1920.
 */
package com.brarolix.xin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host here (README): creates MainActivity as Android would, steps to each
 * screen through the bottom navigation, prints its visible texts and writes target/screen-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        for ((name, id) in listOf("home" to R.id.nav_home, "rules" to R.id.nav_rules, "log" to R.id.nav_log)) {
            nav.selectedItemId = id
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            println("== $name: " + texts(root).joinToString(" | "))
            // Measuring with EXACTLY specs and then laying out at the same bounds gives the view
            // tree a fixed frame that matches the bitmap's size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Walks the tree depth first, skipping invisible or gone subtrees and blank texts; TextView
     * subclasses such as buttons count as text.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
