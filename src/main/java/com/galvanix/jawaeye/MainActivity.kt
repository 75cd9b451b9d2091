/*
 * Hosts a single WebView that loads a fixed portal page and keeps navigation inside it, except for
 * messaging, mail and phone links, which go to other apps. The page client handles link routing
 * and TLS errors. The chrome client drives the progress bar and starts an image picker whenever
 * the page asks for a file. The picker's answer comes back through onActivityResult and is sent to
 * the callback stored in uploadMessageAboveL, which is then cleared. The Back key walks the
 * WebView history first, then asks for confirmation before closing the activity.
 */
package com.galvanix.jawaeye

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galvanix.jawaeye.databinding.ActivityMainBinding
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Pending single-file callback; onActivityResult answers it only when uploadMessageAboveL is
     * null.
     */
    private var uploadMessage: ValueCallback<Uri?>? = null
    private var uploadMessageAboveL: ValueCallback<Array<Uri?>?>? = null
    /**
     * Inflated on first access, which is the setContentView call in onCreate, so every later use
     * shares that view tree.
     */
    private val mBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }
    /**
     * Request code that ties the picker result in onActivityResult back to the chooser started by
     * openImageChooserActivity.
     */
    private val FILE_CHOOSER_RESULT_CODE = 6000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        // A dark colour, so passing false clears the light-status-bar flag and keeps the status
        // bar icons light.
        setStatusBarColor(Color.rgb(34,34,45), false)
        // 加载h5
        this.mBinding.webView.loadUrl("https://portal.example")
        val webSetting: WebSettings = mBinding.webView.settings
        // H5和js交互开关
        webSetting.javaScriptEnabled = true
        // Every load bypasses the HTTP cache and goes to the network.
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.setSupportZoom(true)
        webSetting.displayZoomControls = false
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        webSetting.builtInZoomControls = true
        webSetting.allowFileAccess = true
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true
        this.mBinding.webView.webChromeClient = mWebChrome
        this.mBinding.webView.webViewClient = mWebClient
    }


    /**
     * Both shouldOverrideUrlLoading overloads turn their argument into a Uri and pass it to
     * handleUri, so routing happens in one place.
     */
    var mWebClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            webView: WebView,
            url: String
        ): Boolean {
            return handleUri(Uri.parse(url), webView)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            return handleUri(request.url, view)
        }

        private fun handleUri(uri: Uri, view: WebView): Boolean {
            // 这里区分拦截的内容
            Log.i("测试","Uri=$uri")
            // The fragments are matched on the scheme and host only, so a path or query that holds
            // one still loads in the WebView; mail and phone links also go to an app.
            val target = "${uri.scheme}://${uri.host}"
            if(target.contains("wa.me")
                || target.contains("whatsapp.com")
                || target.contains("t.me")
                || target.contains("tg://res")
                || target.contains("vm.th")
                || uri.scheme == "mailto" || uri.scheme == "tel"){
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = uri
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No installed app handles the link, so the page stays as it is.
                }
                return true  // 阻止webView加载或者做出响应
            }else{
                // The link is loaded explicitly and true is still returned, so the WebView's own
                // default handling never runs for any link.
                view.loadUrl(uri.toString())
                return  true
            }
        }

        // SSL 证书出错时取消加载
        override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler, sslError: SslError?) {
            sslErrorHandler.cancel()
        }
    }


    /**
     * Shares the activity's binding and upload callbacks with the page client and the result
     * handlers below.
     */
    var mWebChrome = object :WebChromeClient(){


        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri?>?>,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            // Returning true means the app now owns this callback and must answer it once;
            // onActivityResultAboveL does that, even with null.
            uploadMessageAboveL = filePathCallback
            openImageChooserActivity()

            return true
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // At 100 the bar is hidden. Any lower value shows it again, so a later navigation
            // makes it reappear.
            if (newProgress == 100) {
                mBinding.progressBar.visibility = View.GONE
            } else {
                mBinding.progressBar.visibility = View.VISIBLE
                mBinding.progressBar.progress = newProgress
            }
        }

    }



    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        // Limits the picker to openable image content, and the result comes back tagged with
        // FILE_CHOOSER_RESULT_CODE.
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // If no callback is pending, there is nothing to answer, so the result is dropped.
            if (null == uploadMessage && null == uploadMessageAboveL) return
            // A cancelled pick or a missing intent yields null, which tells the page that no file
            // was chosen.
            val result =
                if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    /**
     * Builds the URI array for the stored callback. It stays null on cancel, and otherwise has one
     * entry per clip item or a single data URI.
     */
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) return
        var results: Array<Uri?>? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                var i = 0
                // A multi-item pick, for example two images, fills an array of size itemCount with
                // each item's URI.
                if (clipData != null) {
                    results = arrayOfNulls(clipData.itemCount)
                    while (i < clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        results[i] = item.uri
                        i++
                    }
                }
                // When the intent also carries a data string, this single URI replaces any clip
                // items collected above.
                if (dataString != null) results = arrayOf(Uri.parse(dataString))
            }
        }
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL!!.onReceiveValue(results)
        }
        // Clearing the callback lets the next file request store a fresh one and makes a repeated
        // result return early.
        uploadMessageAboveL = null
    }



    //动态设置状态栏颜色使用
    private fun setStatusBarColor(color: Int, colorIsLight: Boolean) {
        // statusBarColor exists only from Lollipop on, and the light-icon flag only from
        // Marshmallow on, so each step is gated separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = color
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (colorIsLight)
                this.window.decorView.systemUiVisibility =
                    this.window.decorView.systemUiVisibility or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else
                this.window.decorView.systemUiVisibility =
                    this.window.decorView.systemUiVisibility and (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR).inv()
        }
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The Back key pops WebView history while there is any. Only on the first page does it
        // fall through to the quit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBinding.webView.canGoBack()) {
            mBinding.webView.goBack()
            return true
        }else if (keyCode == KeyEvent.KEYCODE_BACK){
            // 获取当前的Locale对象
            val configuration: Configuration = this.resources.configuration
            val locale: Locale = configuration.locale
            // 判断当前的语言代码
            val languageCode: String = locale.language
            var tips = "Tips"
            var quit = "Are you sure you want to quit the app ?"
            var ok = "OK"
            var cancel = "Cancel"
            var back = "Welcome back"
            // Only the language code is compared, so a code other than ru, zh or ja keeps the
            // English texts set above.
            if(languageCode == "ru"){
                back = "С возвращением"
                tips = "подсказка"
                quit = "выход из приложения？"
                ok = "определение"
                cancel = "отмена"
            }else if(languageCode == "zh"){
                back = "欢迎回来"
                tips = "温馨提示"
                quit = "你确定要退出吗？"
                ok = "确定"
                cancel = "取消"
            }else if(languageCode == "ja"){
                back = "お帰りなさい"
                tips = "お知らせ"
                quit = "本当にアプリを終了しますか?？"
                ok = "を選択します。"
                cancel = "キャンセル"
            }

            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(tips)
            dialog.setMessage(quit)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, ok
            ) { _, _ -> finish() }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel
            ) { _, _ -> Toast.makeText(this, back, Toast.LENGTH_SHORT).show() }
            // Consuming every Back key while the dialog is open means it can only be closed
            // through its two buttons.
            dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
            dialog.show()
        }
        // Every path except going back in history returns false, including the one that shows the
        // dialog.
        return false
    }
}
