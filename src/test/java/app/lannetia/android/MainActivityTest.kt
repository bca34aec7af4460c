/*
 * Robolectric tests drive MainActivity through its WebView client, simulated multi-finger touches,
 * and the dialogs and toasts the kiosk logic shows, advancing the main looper's clock to time
 * holds and lockouts. Helpers build MotionEvents, type into the latest AlertDialog's EditText
 * fields and pick list items, so each test can move from PIN setup through the PIN prompt to the
 * menu. Assertions read shared preferences, the lock task mode state and the enabled state of the
 * KioskHome component. With a shadowed device owner, they also read the policy state.
 */
package app.lannetia.android

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * With owner, the device owner is set on the shadowed DevicePolicyManager before setup, so it is
   * already in place when onCreate runs. idle(1) then runs work posted during startup.
   */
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

  /**
   * Advances the paused main looper's clock by s seconds and runs everything that falls due, which
   * is how the tests let hold timers and lockouts expire.
   */
  private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
  private fun dlg(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
  /**
   * This is a minimal main-frame GET request whose only real content is the URL the client
   * inspects.
   */
  private fun req(u: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(u)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  private fun toast() = ShadowToast.getTextOfLatestToast()
  private fun lockState(a: Activity) = a.getSystemService(ActivityManager::class.java)!!.lockTaskModeState
  private fun homeState(a: Activity) =
    a.packageManager.getComponentEnabledSetting(ComponentName(a, "app.lannetia.android.KioskHome"))

  /** Sends a touch with one pointer per x, y pair through the activity. */
  private fun touch(a: Activity, action: Int, vararg xy: Float) {
    // xy holds x, y pairs, so there are n pointers; an odd trailing value is dropped by the
    // integer division.
    val n = xy.size / 2
    val ps = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val cs = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f } }
    // Down time and event time are both 0, and the event goes through the activity, so it reaches
    // the Kiosk hook before the views.
    a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ps, cs, 0, 0, 1f, 1f, 0, 0, 0, 0))
  }
  /**
   * Puts the pointer index into the action bits. For example, ACTION_POINTER_DOWN with i = 1 means
   * the second finger went down, and i = 2 means the third.
   */
  private fun second(action: Int, i: Int = 1) = action or (i shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
  private fun press(a: Activity) {
    touch(a, MotionEvent.ACTION_DOWN, 100f, 100f)
    // The second finger lands 100 px to the right of the first, giving the two-finger contact the
    // tests hold to open dialogs.
    touch(a, second(MotionEvent.ACTION_POINTER_DOWN), 100f, 100f, 200f, 100f)
  }
  /**
   * Three seconds is the hold these tests treat as long enough to open a dialog.
   */
  private fun hold(a: Activity) { press(a); idle(3) }

  private fun fields(d: AlertDialog): List<EditText> {
    val v = shadowOf(d).view as ViewGroup
    // Only direct EditText children of the dialog's view count, in layout order, so fields(d)[0]
    // is the PIN field and [1] is the confirmation field.
    return (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<EditText>()
  }
  /** Types the PINs into the latest dialog's fields and presses its positive button. */
  private fun enter(vararg pins: String): AlertDialog {
    val d = dlg()
    // zip stops at the shorter list, so a single PIN fills only the first field and any other
    // fields keep their text.
    fields(d).zip(pins).forEach { (f, p) -> f.setText(p) }
    // The dialog is returned even when a validation error keeps it open, so tests can read the
    // field errors on it.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    return d
  }
  /**
   * item is the index in the list dialog that opens after the correct PIN.
   */
  private fun menu(a: Activity, pin: String, item: Int) { hold(a); enter(pin); shadowOf(dlg()).clickOnItem(item) }

  @Test fun startShowsHomeAndKeepsItsLinksInside() {
    val a = launch().get()
    assertEquals("lannetia", a.getString(R.string.app_name))
    // The WebView is the only view set as content, so it is child 0 of the content frame.
    val web = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    assertEquals(BuildConfig.START_URL, shadowOf(web).lastLoadedUrl)
    val c = shadowOf(web).webViewClient
    // This host must count as the home domain or one of its subdomains: it stays in the WebView
    // and starts no activity.
    assertFalse(c.shouldOverrideUrlLoading(web, req("https://shop.home.example/a")))
    assertNull(shadowOf(a).nextStartedActivity)
    assertTrue(c.shouldOverrideUrlLoading(web, req("https://other.example/")))
    assertEquals(Uri.parse("https://other.example/"), shadowOf(a).nextStartedActivity.data)
    assertTrue(ShadowDialog.getShownDialogs().isEmpty())
  }

  @Test fun twoFingerHoldOpensSetupThenPinPrompt() {
    val a = launch().get()
    // The test expects no dialog in three cases: lifting the second finger after 2 s, adding a
    // third finger, or moving both fingers 50 px. A 20 px move still counts as a hold.
    press(a); idle(2); touch(a, second(MotionEvent.ACTION_POINTER_UP), 100f, 100f, 200f, 100f); idle(2)
    press(a); touch(a, second(MotionEvent.ACTION_POINTER_DOWN, 2), 100f, 100f, 200f, 100f, 300f, 100f); idle(4)
    press(a); touch(a, MotionEvent.ACTION_MOVE, 150f, 100f, 250f, 100f); idle(4)
    assertNull(ShadowAlertDialog.getLatestAlertDialog())
    press(a); touch(a, MotionEvent.ACTION_MOVE, 120f, 100f, 220f, 100f); idle(3)
    assertEquals("Kiosk-Modus einrichten", shadowOf(dlg()).title)
    enter("1234", "1234")
    // Once a PIN exists, the same hold opens the PIN prompt instead of setup.
    hold(a)
    assertEquals("Kiosk-PIN", shadowOf(dlg()).title)
  }

  @Test fun pinSetupChecksInputStoresHashAndStartsKiosk() {
    val c = launch()
    val a = c.get()
    hold(a)
    // Three digits fail the minimum-length check on the first field.
    val d = enter("123", "123")
    assertEquals("Mindestens 4 Ziffern", fields(d)[0].error)
    enter("1234", "1243")
    assertEquals("PINs stimmen nicht überein", fields(d)[1].error)
    // A validation error leaves the dialog open for another try.
    assertTrue(d.isShowing)
    enter("1234", "1234")
    assertFalse(d.isShowing)
    val p = a.getSharedPreferences("lannetia", Context.MODE_PRIVATE)
    val salt = p.getString("ksalt", "")!!
    // The salt is stored as 32 characters. kpin must equal the lowercase hex SHA-256 of the salt,
    // a colon and the PIN, as in the digest of salt + ":1234". The PIN itself appears in no stored
    // value.
    assertEquals(32, salt.length)
    val h = MessageDigest.getInstance("SHA-256").digest("$salt:1234".toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals(h, p.getString("kpin", null))
    assertFalse(p.all.values.contains("1234"))
    // Setup enables KioskHome, then asks by toast and through the home settings screen to pick it
    // as the default.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState(a))
    assertEquals("Bitte lannetia als Standard-Startbildschirm wählen (Immer).", toast())
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).nextStartedActivity.action)
    // Without a device owner, lock task mode begins only on the next resume, hence
    // pause().resume().
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState(a))
    c.pause().resume()
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState(a))
  }

  @Test fun pinPromptRefusesBlocksAndOpensMenu() {
    val a = launch().get()
    hold(a); enter("1234", "1234")
    hold(a)
    val d = enter("0000")
    assertEquals("Falsche PIN", fields(d)[0].error)
    // Four wrong PINs in total leave the prompt open. The fifth closes it and starts a 60 second
    // lock.
    repeat(3) { enter("0000") }
    assertTrue(d.isShowing)
    enter("0000")
    assertFalse(d.isShowing)
    assertEquals("Zu viele Fehlversuche. 60 Sekunden gesperrt.", toast())
    hold(a)
    // During the lock, a hold opens no new dialog and only reports the remaining seconds.
    assertEquals(d, dlg())
    assertEquals("Zu viele Fehlversuche. Bitte 58 Sekunden warten.", toast())
    // After 57 more seconds the lock has passed, and the right PIN opens the menu.
    idle(57); hold(a)
    enter("1234")
    assertEquals("Kiosk-Modus", shadowOf(dlg()).title)
  }

  @Test fun menuStopsStartsOpensSettingsAndChangesPin() {
    val c = launch()
    val a = c.get()
    hold(a); enter("1234", "1234"); c.pause().resume()
    // Item 0 stops an active kiosk: lock task ends, KioskHome is disabled, and a later resume does
    // not lock again.
    menu(a, "1234", 0)
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState(a))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState(a))
    assertEquals("Kiosk-Modus beendet.", toast())
    c.pause().resume()
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState(a))
    // Item 3 changes the PIN. Doing so while stopped does not restart the kiosk, and afterwards
    // only the new PIN is accepted.
    menu(a, "1234", 3); enter("5678", "5678"); c.pause().resume()
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState(a))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState(a))
    hold(a)
    val d = enter("1234")
    assertEquals("Falsche PIN", fields(d)[0].error)
    // Item 0 on a stopped kiosk starts it again and re-enables KioskHome.
    enter("5678"); shadowOf(dlg()).clickOnItem(0)
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState(a))
    c.pause().resume()
    // Items 1 and 2 leave lock task to open Wi-Fi or system settings, and returning to the
    // activity locks again.
    for ((i, s) in listOf(1 to Settings.ACTION_WIFI_SETTINGS, 2 to Settings.ACTION_SETTINGS)) {
      menu(a, "5678", i)
      assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState(a))
      assertEquals(s, shadowOf(a).nextStartedActivity.action)
      c.pause().resume()
      assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState(a))
    }
  }

  @Test fun languageIsTurkishForTrElseGerman() {
    // The default locale is restored in finally, so later tests see the original one.
    val was = Locale.getDefault()
    try {
      // Only tr gets Turkish; any other language, here fr, falls back to German.
      for ((l, t) in listOf("tr" to "Kiosk modunu kur", "fr" to "Kiosk-Modus einrichten")) {
        Locale.setDefault(Locale.forLanguageTag(l))
        hold(launch().get())
        assertEquals(t, shadowOf(dlg()).title)
      }
    } finally { Locale.setDefault(was) }
  }

  @Test fun ownerForcesSetupRunsFullKioskAndReleases() {
    // As device owner, setup opens by itself at launch, cannot be cancelled, and is the only
    // dialog showing.
    val a = launch(owner = true).get()
    val d = dlg()
    assertFalse(shadowOf(d).isCancelable)
    assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
    enter("1234", "1234")
    assertEquals("Kiosk-Modus ist aktiv. Beenden: zwei Finger 3 Sekunden auf den Bildschirm halten.", toast())
    val dpm = a.getSystemService(DevicePolicyManager::class.java)!!
    val admin = ComponentName(a, KioskAdmin::class.java)
    val um = a.getSystemService(UserManager::class.java)!!
    val rs = listOf(UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_ADD_USER)
    // The list is read again on each call, so it reflects the preferred activities after release.
    val homes = { mutableListOf<ComponentName>().also { shadowOf(a.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), it, a.packageName) } }
    // The full kiosk allow-lists only this package, locks at once without a resume, sets KioskHome
    // as the persistent preferred home and adds both user restrictions.
    assertArrayEquals(arrayOf(a.packageName), dpm.getLockTaskPackages(admin))
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState(a))
    assertEquals(listOf(ComponentName(a.packageName, "app.lannetia.android.KioskHome")), homes())
    assertTrue(rs.all { um.hasUserRestriction(it) })
    // Item 4 asks for confirmation. idle(0) runs whatever is already queued on the main looper
    // before the checks.
    menu(a, "1234", 4)
    dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0)
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState(a))
    assertTrue(homes().isEmpty())
    // Release removes lock task, the preferred home and the user restrictions.
    assertFalse(rs.any { um.hasUserRestriction(it) })
    assertEquals("Geräteverwaltung entfernt. lannetia kann jetzt deinstalliert werden.", toast())
  }
}
