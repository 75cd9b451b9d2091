/*
 * Drives MainActivity under Robolectric and checks what can be observed from outside: the first
 * page load and WebView settings, how links are routed, SSL errors, the file chooser round trip,
 * the progress bar and the Back-key quit dialog. Each test builds a fresh activity through
 * start(). It then calls the activity's mWebClient and mWebChrome callbacks directly instead of
 * loading real pages. Results are read back through Robolectric shadows of the WebView, activity,
 * dialog and toast. Dialog tests idle the main looper after clicks so that queued work, such as
 * toasts and finishing, has run before the assertions.
 */
package com.galvanix.jawaeye

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Starts MainActivity from the launcher intent that the manifest declares.
    private fun start(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity for this
        // package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup() runs create, start, post-create, resume and visible, so the layout and the first
        // load are done before any assertion.
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /**
     * The WebView is looked up by id on every use, and !! turns a missing view into an immediate
     * failure.
     */
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)!!

    /**
     * A hand-made main-frame GET with a user gesture and no headers, enough to reach the
     * WebResourceRequest overload of shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsPortalWithSettingsAndStatusBar() {
        val activity = start()
        val settings = activity.webView.settings
        // lastLoadedUrl holds the most recent loadUrl call seen by the shadow, so this is the page
        // the activity opened during setup.
        assertEquals("https://portal.example", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertEquals(Color.rgb(34, 34, 45), activity.window.statusBarColor)
        // The light-status-bar flag must be clear, so the status bar icons stay light on the dark
        // rgb(34, 34, 45) bar.
        assertEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    @Test
    fun messengerLinksLeaveTheAppAndOtherLinksLoadInTheWebView() {
        val activity = start()
        val client = activity.mWebClient
        // This is the String overload: a wa.me link is handed to another app through ACTION_VIEW
        // and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://wa.me/123"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tg://resolve?domain=x")))
        assertEquals(Uri.parse("tg://resolve?domain=x"), shadowOf(activity).nextStartedActivity.data)
        // The WebView still shows the start page, which proves neither messenger link was loaded
        // inside it.
        assertEquals("https://portal.example", shadowOf(activity.webView).lastLoadedUrl)

        // Other links also return true, but the activity loads them itself: the URL shows up on
        // the WebView and no intent is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://portal.example/news")))
        assertEquals("https://portal.example/news", shadowOf(activity.webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)

        // With no app for the link, the app does not crash.
        shadowOf(activity.application).checkActivities(true)
        // After checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, and the callback must still return true.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://t.me/x"))
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        val activity = start()
        // A handler built from its shadow records calls to cancel() and proceed(), and the
        // assertion below reads those records.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // A null SslError is passed, so the test only checks that the load is cancelled whatever
        // the error.
        activity.mWebClient.onReceivedSslError(activity.webView, handler, null as SslError?)
        assertTrue(shadowOf(handler).wasCancelCalled())
    }

    @Test
    fun fileChooserAnswersThePageOnceWithThePickedImages() {
        val activity = start()
        // Every callback invocation appends what the page would receive, so the list shows both
        // how many answers arrived and what they held.
        val answers = mutableListOf<List<Uri?>?>()
        // Each call opens a new chooser with a fresh callback and returns the intent the activity
        // started for a result.
        val choose = {
            assertTrue(activity.mWebChrome.onShowFileChooser(activity.webView, ValueCallback { answers.add(it?.toList()) }, null))
            shadowOf(activity).nextStartedActivityForResult
        }
        val chooser = choose()
        // The chooser wraps the real picker intent in EXTRA_INTENT.
        val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(6000, chooser.requestCode)
        assertEquals("Image Chooser", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("image/*", picker.type)

        val one = Uri.parse("content://images/1")
        val two = Uri.parse("content://images/2")
        // A result under request code 7 instead of 6000 must be ignored and leave the callback
        // unanswered.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, Intent().setData(one))
        assertTrue(answers.isEmpty())
        // receiveResult matches the chooser intent to its request code. A second result for the
        // same chooser must not reach the page again, so only the first URI is recorded.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(one))
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(two))
        assertEquals(listOf(listOf(one)), answers)

        // A multi-select result carries its URIs in ClipData instead of data, and both must come
        // back in order.
        val several = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) }
        shadowOf(activity).receiveResult(choose().intent, Activity.RESULT_OK, Intent().apply { clipData = several })
        // A cancelled pick answers the page with null, so every chooser still gets exactly one
        // answer.
        shadowOf(activity).receiveResult(choose().intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one), listOf(one, two), null), answers)
    }

    @Test
    fun progressBarShowsTheValueAndHidesAt100() {
        val activity = start()
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)!!
        // 40 must show the bar with that value, and 100 must hide it with GONE rather than
        // INVISIBLE.
        activity.mWebChrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        activity.mWebChrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    /**
     * Only the key-down event is sent, and the return value says whether the activity consumed the
     * key.
     */
    private fun press(activity: MainActivity, keyCode: Int = KeyEvent.KEYCODE_BACK) =
        activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun backWalksHistoryThenAsksBeforeQuitting() {
        val activity = start()
        // With history available, Back goes one page back and no dialog appears.
        shadowOf(activity.webView).setCanGoBack(true)
        assertTrue(press(activity))
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())

        // Keys other than Back must not raise the quit dialog.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertNull(ShadowDialog.getLatestDialog())

        shadowOf(activity.webView).setCanGoBack(false)
        press(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to quit the app ?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Idling lets the dialog finish showing before the keys arrive. A full down and up Back
        // pair must then leave it open, so Back cannot dismiss it.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isShowing)

        // The negative button keeps the activity running and shows a toast. Idling runs the
        // click's queued work before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A second Back builds a new dialog, and its positive OK button finishes the activity.
        press(activity)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("OK", again.getButton(DialogInterface.BUTTON_POSITIVE).text)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "zh")
    fun quitDialogSpeaksTheDeviceLanguage() {
        // The zh qualifier makes Robolectric resolve Chinese resources, so the message below must
        // come from localized strings, not the English text.
        val activity = start()
        press(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("你确定要退出吗？", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }
}
