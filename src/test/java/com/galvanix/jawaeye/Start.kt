/*
 * Builds MainActivity through the same launcher intent and setup() lifecycle as the main tests. It
 * then prints the started class, the status bar colour split into red, green and blue, each view
 * beside the WebView with its resource name and visibility, and the last URL the WebView loaded.
 */
package com.galvanix.jawaeye

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The README's start: opens MainActivity as Android's launcher does and prints what the screen holds.
// Its name keeps it out of `mvn test`; it asserts nothing.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val color = activity.window.statusBarColor
        println("Started ${launch.component!!.className}")
        println("Status bar: rgb(${Color.red(color)},${Color.green(color)},${Color.blue(color)})")
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        // The WebView's parent serves as the layout root, so the loop lists the WebView together
        // with its sibling views.
        val root = webView.parent as ViewGroup
        for (i in 0 until root.childCount) {
            val view = root.getChildAt(i)
            val shown = if (view.visibility == View.VISIBLE) "visible" else "hidden"
            println("View ${view.javaClass.simpleName} @${activity.resources.getResourceEntryName(view.id)}: $shown")
        }
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
    }
}
