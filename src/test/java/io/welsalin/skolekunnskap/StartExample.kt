package io.welsalin.skolekunnskap

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (see the README): runs MainActivity under Robolectric, the host here, and prints what
 * the screen shows. It does the host's part as a device would: the registry stand-in from stubs/
 * started and the registry setting pointed at it, nativeLibraryDir set to the built libraries and
 * the free space of the volume reported. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.startRegistry()
        Host.registerFreeSpace(app.getExternalFilesDir("models")!!.apply { mkdirs() })
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.actionBar?.title} ==")
        show(activity.findViewById(android.R.id.content))
    }

    /** Prints each text on a line, and a row of buttons on one line: [enabled] or (disabled). */
    private fun show(v: View) {
        when {
            v is LinearLayout && v.childCount > 0 && v.getChildAt(0) is Button -> println(
                (0 until v.childCount).map { v.getChildAt(it) }.joinToString(" ") { b ->
                    (b as Button).text.let { if (b.isEnabled) "[$it]" else "($it)" }
                }
            )
            v is TextView -> println(v.text.ifEmpty { v.hint ?: "" })
            v is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
