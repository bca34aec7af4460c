package app.lannetia.android

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  private fun launch(owner: Boolean = false): ActivityController<MainActivity> {
    val c = Robolectric.buildActivity(MainActivity::class.java)
    if (owner) {
      val dpm = c.get().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
      shadowOf(dpm).setDeviceOwner(ComponentName(c.get(), KioskAdmin::class.java))
    }
    c.setup()
    idle(1)
    return c
  }

  private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
  private fun dlg(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
  private fun req(u: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(u)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test fun startShowsHomeAndKeepsItsLinksInside() {
    val a = launch().get()
    assertEquals("lannetia", a.getString(R.string.app_name))
    val web = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    assertEquals(BuildConfig.START_URL, shadowOf(web).lastLoadedUrl)
    val c = shadowOf(web).webViewClient
    assertFalse(c.shouldOverrideUrlLoading(web, req("https://shop.home.example/a")))
    assertNull(shadowOf(a).nextStartedActivity)
    assertTrue(c.shouldOverrideUrlLoading(web, req("https://other.example/")))
    assertEquals(Uri.parse("https://other.example/"), shadowOf(a).nextStartedActivity.data)
    assertTrue(ShadowDialog.getShownDialogs().isEmpty())
  }

  @Test fun ownerStartForcesPinSetup() {
    launch(owner = true)
    val d = dlg()
    assertTrue(d.isShowing)
    assertFalse(shadowOf(d).isCancelable)
    assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
  }
}
