/*
 * Inflates activity_main without a parent and keeps its root FrameLayout, WebView and ProgressBar,
 * so callers reach these views without making their own findViewById calls.
 */
package com.galvanix.jawaeye.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galvanix.jawaeye.R

// What view binding generates for res/layout/activity_main.xml.
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val progressBar: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            // The !! makes inflation fail at once if the layout lacks either id.
            return ActivityMainBinding(root, root.findViewById(R.id.webView)!!, root.findViewById(R.id.progressBar)!!)
        }
    }
}
