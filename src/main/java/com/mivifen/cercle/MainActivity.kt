/*
 * Builds the home screen in code: the session's public key and recovery phrase, a relay status
 * line, a spacer and a row of five icon tabs. It then asks the relay for its health on a
 * background thread and writes the answer into the status line on the UI thread.
 */
package com.mivifen.cercle

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mivifen.cercle.net.Relay

/** L'écran d'accueil : l'identité, l'état du relais et la barre d'onglets, bâtis en code. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(this).apply { createKeys() }
        val density = resources.displayMetrics.density
        // 12 dp as whole pixels; at density 2.0 this is 24.
        val pad = (12 * density).toInt()
        fun line(s: String) = TextView(this).apply { text = s; setPadding(pad, pad, pad, 0) }
        val status = line("relais : …")
        val tabs = LinearLayout(this)
        for (kind in listOf("reseau", "search", "fil", "deposer", "profil")) {
            tabs.addView(ImageView(this).apply {
                setImageDrawable(TabGlyph(kind, Color.DKGRAY, density))
                contentDescription = kind
            }, LinearLayout.LayoutParams(0, (56 * density).toInt(), 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(line(session.pubkey()))
            addView(line(session.mnemonic()))
            addView(status)
            // Zero height with weight 1 takes all spare height, which keeps the tab row at the
            // bottom.
            addView(View(this@MainActivity), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(tabs)
        })
        val relay = Relay(session.apiBase)
        // Network I/O may not run on the main thread, and views may only change on it, hence this
        // thread and runOnUiThread.
        Thread {
            val reply = relay.health()
            val text = if (reply.ok) "relais : ok" else reply.err()
            runOnUiThread { status.text = text }
        }.start()
    }
}
