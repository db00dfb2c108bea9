package com.mivifen.cercle

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.RelayStub

/**
 * The start: runs the app on its host here, Robolectric, against the relay stand-in, prints what the
 * screen shows and writes target/cercle.png of the window. Run by `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val stub = RelayStub().start()
        // The relay address must be stored before the activity is built, since the activity reads
        // it in onCreate.
        Session(RuntimeEnvironment.getApplication()).apiBase = stub.base
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        texts(activity).forEach(::println)
        val root = activity.window.decorView
        // setup() has laid out the window; createBitmap refuses a width or height of 0.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/cercle.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/cercle.png")
        stub.stop()
    }

    companion object {
        /** The texts that [activity] shows, once its relay status line has an answer (20 s at most). */
        fun texts(activity: Activity): List<String> {
            // Walks the view tree depth-first, so texts come in layout order.
            fun collect(v: View): List<String> = when (v) {
                is TextView -> listOf(v.text.toString())
                is ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
                else -> emptyList()
            }
            var texts = emptyList<String>()
            // 400 rounds of 50 ms is the 20 s limit; after that the texts still hold the
            // placeholder.
            for (i in 0 until 400) {
                // Runs what runOnUiThread posted from the health thread.
                shadowOf(Looper.getMainLooper()).idle()
                texts = collect(activity.window.decorView)
                if ("relais : …" !in texts) break
                Thread.sleep(50)
            }
            return texts
        }
    }
}
