/*
 * Starts the app on its host, Robolectric: creates the real App and MainActivity, agrees to the
 * privacy guide, and prints the text of each tab's screen. Run with `mvn -q test-compile exec:java`.
 */
package com.dalnoren.hulitong

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalnoren.hulitong.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Running StartAppScreen through JUnitCore lets the Robolectric runner set up the Android
        // environment from a plain main.
        val result = JUnitCore.runClasses(StartAppScreen::class.java)
        result.failures.forEach { println(it.trace) }
        // Exit status is 0 only when the screen test passed, and 1 otherwise, after any failure
        // traces are printed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartAppScreen {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The ?. chains skip both clicks when there is no dialog. The agree checkbox is clicked
        // before the agree button.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cb_agree)?.performClick()
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_agree)?.performClick()
        for (tab in listOf(R.id.tab_overview, R.id.tab_med_shift, R.id.tab_risk_academy, R.id.tab_kangtai_center)) {
            activity.findViewById<View>(tab).performClick()
            // The header is the tab view's own text.
            println("==== " + activity.findViewById<TextView>(tab).text)
            // The first visible fragment is taken as the clicked tab's screen, and first throws if
            // no fragment is visible.
            val screen = activity.supportFragmentManager.fragments.first { it.isVisible }.requireView()
            println(texts(screen).joinToString("\n"))
        }
    }

    /**
     * Gathers non-blank texts depth first. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Buttons and EditTexts are TextViews too, so their labels and contents are printed as
        // well.
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
