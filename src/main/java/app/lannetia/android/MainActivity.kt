/*
 * Shows START_URL full screen in a JavaScript-enabled WebView, optionally starts lock task mode,
 * and then creates a Kiosk that receives each resume and every touch.
 */
package app.lannetia.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Startbildschirm: WebView mit START_URL; Seiten von HOME_DOMAIN bleiben drin, andere Links gehen ans System. */
class MainActivity : Activity() {

  private lateinit var kiosk: Kiosk

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    val web = WebView(this)
    web.settings.javaScriptEnabled = true
    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        val h = r.url.host.orEmpty()
        // Other hosts return true, so the WebView never loads them, even when runCatching swallows
        // a failed start.
        if (h == BuildConfig.HOME_DOMAIN || h.endsWith("." + BuildConfig.HOME_DOMAIN)) return false
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
        return true
      }
    }
    setContentView(web)
    web.loadUrl(BuildConfig.START_URL)
    if (BuildConfig.LOCK_TASK) startLockTask()
    kiosk = Kiosk(this)
    kiosk.start()
  }

  override fun onResume() {
    super.onResume()
    kiosk.resume()
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // The Kiosk sees each touch before normal dispatch, which still runs, so the page keeps
    // working.
    kiosk.onTouch(ev)
    return super.dispatchTouchEvent(ev)
  }
}
