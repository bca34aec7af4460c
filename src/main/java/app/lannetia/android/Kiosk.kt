/*
 * Puts the host activity into a PIN-protected kiosk mode and manages the device-policy settings
 * that hold it there. State lives in the "lannetia" preferences: the "kiosk" flag, plus the PIN
 * hash and salt. When the app is device owner, a salted hash and device-policy calls add a pinned
 * home screen, a disabled status bar and keyguard, and user restrictions. The host activity must
 * call start() once, resume() from onResume and forward touch events to onTouch(). A two-finger
 * hold runs open(), which asks for the PIN and then shows a menu that drives enable(), disable(),
 * openSettings(), setup() and release(). Every dialog goes through show(), which records it in
 * dialog so that the entry points never stack a second one.
 */
package app.lannetia.android

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.abs

/**
 * Kiosk-Modus (Android). Ohne Geräteverwaltung: Lock-Task-Pinning mit abgesichertem
 * Verlassen (Zwei-Finger-Halten 3 s → PIN). Mit Geräteverwaltung (echter Kiosk, über
 * den QR-Code auf einem frischen Gerät): Startbildschirm-Bindung auf lannetia, Lock Task
 * ohne Bestätigung, Statusleiste und Sperrbildschirm sperren. Verlassen geht nur über
 * die PIN — das Personal kommt nicht raus. Nur der Inhaber kennt die PIN.
 */
class Kiosk(private val activity: Activity) {

  /**
   * Keys used here: "kiosk" (mode on), "kpin" (PIN hash) and "ksalt" (its salt); on and hasPin
   * read them on every access.
   */
  private val prefs: SharedPreferences = activity.getSharedPreferences("lannetia", Context.MODE_PRIVATE)
  private val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private val admin = ComponentName(activity, KioskAdmin::class.java)
  /**
   * This home activity is enabled by enable() and disabled by disable(), so the app is offered as
   * a launcher only while kiosk mode is on.
   */
  private val home = ComponentName(activity.packageName, "app.lannetia.android.KioskHome")
  /**
   * These restrictions are set and cleared only when lannetia is device owner.
   */
  private val restr = arrayOf(UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_ADD_USER)
  /**
   * Runs on the main looper, so the gesture timer and the delayed setup dialog run on the UI
   * thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Failed PIN attempts since the last success or lockout. Together with blockedUntil it lives
   * only in memory, not in prefs.
   */
  private var wrong = 0
  /**
   * End of the PIN lockout as a SystemClock.elapsedRealtime() value in milliseconds; 0 means no
   * lockout.
   */
  private var blockedUntil = 0L
  /**
   * Holds the sum of both pointers' X values (twice the midpoint), not a single coordinate.
   */
  private var startX = 0f
  private var startY = 0f
  private var dialog: AlertDialog? = null
  // Gesetzt, wenn bewusst zu den Android-Einstellungen gewechselt wurde; resume() sperrt danach wieder.
  private var away = false

  /**
   * Posted 3 s after the second finger goes down and removed by onTouch if the fingers move or
   * lift, so open() runs only for a steady hold.
   */
  private val hold = Runnable { open() }

  val on: Boolean get() = prefs.getBoolean("kiosk", false)

  /** Ist lannetia Geräteeigentümer (Device Owner)? */
  val owner: Boolean
    get() = runCatching { dpm.isDeviceOwnerApp(activity.packageName) }.getOrDefault(false)

  private val hasPin: Boolean get() = prefs.contains("kpin")

  /**
   * Returns the Turkish text only when the device language is "tr"; every other locale gets
   * German.
   */
  private fun txt(de: String, tr: String): String = if (Locale.getDefault().language == "tr") tr else de
  private fun toast(s: String) = Toast.makeText(activity, s, Toast.LENGTH_LONG).show()

  /**
   * Beim Start: Ist lannetia Geräteeigentümer und noch keine PIN gesetzt, zuerst die PIN
   * einrichten; sonst bei aktivem Kiosk-Modus Lock Task (wieder-)erzwingen.
   */
  fun start() {
    // The 600 ms delay lets the activity finish starting before the forced setup dialog appears.
    // The isShowing check keeps it from stacking on a setup dialog that resume() already opened.
    if (owner && !hasPin) { handler.postDelayed({ if (dialog?.isShowing != true) setup(force = true) }, 600); return }
    if (on) lock()
  }

  /**
   * Aufruf in onResume. Nach der Rückkehr aus den Android-Einstellungen wieder sperren.
   * Fehlende PIN neu abfragen.
   */
  fun resume() {
    // Coming back from Settings or the home picker: re-lock and skip the PIN check this once, so
    // the owner is not prompted on return.
    if (away) { away = false; if (on) lock(); return }
    if (owner && !hasPin) { if (dialog?.isShowing != true) setup(force = true); return }
    // Only the owner path re-applies lock-task features on every resume. A non-owner resume
    // without away changes nothing.
    if (on && owner) { features(); lock() }
  }

  /** Geste erkennen: zwei Finger 3 Sekunden an dieselbe Stelle → PIN. */
  fun onTouch(ev: MotionEvent) {
    // Pixels per dp, used to scale the movement tolerance to the screen.
    val d = activity.resources.displayMetrics.density
    when (ev.actionMasked) {
      MotionEvent.ACTION_POINTER_DOWN -> {
        // Every extra finger restarts the timer. A third finger cancels it, because the timer is
        // posted again only when exactly two pointers are down.
        handler.removeCallbacks(hold)
        if (ev.pointerCount == 2) {
          startX = ev.getX(0) + ev.getX(1)
          startY = ev.getY(0) + ev.getY(1)
          handler.postDelayed(hold, 3000L)
        }
      }
      MotionEvent.ACTION_MOVE -> if (ev.pointerCount == 2) {
        // The tolerance is checked against the sums, so it is 45 dp of midpoint movement. Example:
        // density 2 gives m = 180 px on the sum, which is 90 px (45 dp) of midpoint travel,
        // measured as |dx| + |dy|.
        val m = 90 * d
        if (abs(ev.getX(0) + ev.getX(1) - startX) + abs(ev.getY(0) + ev.getY(1) - startY) > m) {
          handler.removeCallbacks(hold)
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
        handler.removeCallbacks(hold)
      }
    }
  }

  /** PIN-Dialog: beim ersten Mal PIN anlegen, dann das Optionsmenü öffnen. */
  fun open() {
    // Ignores the gesture while any dialog of this class is showing.
    if (dialog?.isShowing == true) return
    if (!hasPin) { setup(force = false); return }
    askPin { menu() }
  }

  // MARK: - Interna

  private fun locked(): Boolean = runCatching {
    (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
      .lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
  }.getOrDefault(false)

  /**
   * On API 28+ with device ownership, only system info and the power-button global actions stay
   * available in lock task; features not listed here are off.
   */
  private fun features() {
    if (owner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      runCatching {
        dpm.setLockTaskFeatures(
          admin,
          DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
        )
      }
    }
  }

  private fun lock() {
    // No-op when kiosk mode is off or a lock task is already running, so resume() can call it
    // repeatedly.
    if (!on || locked()) return
    // Allow-listing the own package lets startLockTask() enter full lock task without asking.
    // Without ownership the same call falls back to screen pinning.
    if (owner) runCatching { dpm.setLockTaskPackages(admin, arrayOf(activity.packageName)) }
    features()
    runCatching { activity.startLockTask() }
  }

  private fun enable() {
    // The flag is written first, because lock() returns early unless on is true.
    prefs.edit().putBoolean("kiosk", true).apply()
    activity.packageManager.setComponentEnabledSetting(
      home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP,
    )
    if (owner) {
      runCatching { dpm.setLockTaskPackages(admin, arrayOf(activity.packageName)) }
      features()
      val f = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
      }
      // Makes this home activity the permanent default launcher, so Home always leads back to the
      // app.
      runCatching { dpm.addPersistentPreferredActivity(admin, f, home) }
      runCatching { dpm.setStatusBarDisabled(admin, true) }
      runCatching { dpm.setKeyguardDisabled(admin, true) }
      // Each restriction is applied separately, so one failure does not skip the rest.
      restr.forEach { r -> runCatching { dpm.addUserRestriction(admin, r) } }
      lock()
      toast(txt("Kiosk-Modus ist aktiv. Beenden: zwei Finger 3 Sekunden auf den Bildschirm halten.",
                "Kiosk modu açık. Çıkmak için: iki parmağınızı 3 saniye ekranda tutun."))
    } else {
      // Ohne Geräteverwaltung der reguläre Weg: als Startbildschirm wählen, danach festpinnen.
      toast(txt("Bitte lannetia als Standard-Startbildschirm wählen (Immer).",
                "Lütfen lannetia’yu varsayılan ana ekran olarak seçin (Her zaman)."))
      // Set before leaving, so that resume() pins the task after the user returns from the home
      // picker. If the settings screen cannot be opened, the flag is reset and the task is locked
      // at once.
      away = true   // Nach der Rückkehr vom Home-Picker pinnt resume() fest
      runCatching { activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { away = false; lock() }
    }
  }

  private fun disable() {
    // Cleared before stopping lock task, so a later resume() does not lock again.
    prefs.edit().putBoolean("kiosk", false).apply()
    runCatching { activity.stopLockTask() }
    if (owner) {
      // Undoes each owner-only step of enable(), in the same failure-tolerant way.
      runCatching { dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName) }
      runCatching { dpm.setStatusBarDisabled(admin, false) }
      runCatching { dpm.setKeyguardDisabled(admin, false) }
      restr.forEach { r -> runCatching { dpm.clearUserRestriction(admin, r) } }
    }
    activity.packageManager.setComponentEnabledSetting(
      home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP,
    )
    toast(txt("Kiosk-Modus beendet.", "Kiosk modu kapatıldı."))
  }

  /**
   * Runs disable() first, while the app is still owner, so the policy changes can be undone. After
   * the owner is cleared, owner is false and the owner-only menu entries disappear.
   */
  private fun release() {
    disable()
    runCatching { dpm.clearDeviceOwnerApp(activity.packageName) }
    toast(
      txt(
        "Geräteverwaltung entfernt. lannetia kann jetzt deinstalliert werden.",
        "Cihaz yönetimi kaldırıldı. lannetia artık kaldırılabilir.",
      ),
    )
  }

  private fun openSettings(action: String) {
    // Lock task must be stopped to show the Settings app. away makes the next resume() lock again.
    away = true
    runCatching { activity.stopLockTask() }
    runCatching { activity.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
      .onFailure { away = false; lock() }   // Einstellungs-Sprung fehlgeschlagen → Kiosk direkt wiederherstellen
  }

  // MARK: - Geschützter PIN (gespeichert nur als gesalzener SHA-256-Hash)

  private fun hash(pin: String, salt: String): String {
    // The digest input is "salt:pin". The result is lowercase hex, 64 characters for SHA-256.
    val d = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray())
    return d.joinToString("") { "%02x".format(it) }
  }
  private fun savePin(pin: String) {
    // 16 random bytes become a 32-character hex salt. A fresh salt is made on every save, so
    // changing the PIN also changes the salt.
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    prefs.edit().putString("ksalt", salt).putString("kpin", hash(pin, salt)).apply()
  }
  private fun checkPin(pin: String): Boolean {
    val salt = prefs.getString("ksalt", "").orEmpty()
    // With no stored hash, every PIN is rejected.
    val want = prefs.getString("kpin", null) ?: return false
    // Konstantzeit-Vergleich
    return MessageDigest.isEqual(hash(pin, salt).toByteArray(), want.toByteArray())
  }

  // MARK: - UI

  private fun field(hint: String): EditText = EditText(activity).apply {
    // A numeric keypad with masked input. Only the length is checked later, in setup().
    this.hint = hint; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    textSize = 22f; letterSpacing = 0.3f; setSingleLine(true)
  }
  private fun box(vararg v: View): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    // 20 dp padding on the sides, 10 dp on top and none at the bottom.
    val p = (20 * activity.resources.displayMetrics.density).toInt(); setPadding(p, p / 2, p, 0); v.forEach { addView(it) }
  }
  private fun show(b: AlertDialog.Builder): AlertDialog {
    val d = b.create()
    // Opens the soft keyboard as soon as the dialog appears, so the PIN can be typed right away.
    d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) // Tastatur direkt zeigen
    // Records the dialog so that start(), resume() and open() can see whether one is showing.
    d.show(); dialog = d; return d
  }

  /**
   * force is used when an owner device has no PIN: the dialog cannot be cancelled and has no
   * Cancel button.
   */
  private fun setup(force: Boolean) {
    // With a PIN already set this only changes it; the kiosk state stays as it is.
    val had = hasPin
    val p1 = field(txt("Neue PIN (mind. 4 Ziffern)", "Yeni PIN (en az 4 rakam)"))
    val p2 = field(txt("PIN wiederholen", "PIN tekrar"))
    val info = TextView(activity).apply {
      text = txt(
        "Mit dieser PIN verlassen nur Sie den Kiosk-Modus. Das Personal kann lannetia nicht schließen.",
        "Kiosk modundan yalnızca bu PIN ile çıkılır. Personel lannetia’yu kapatamaz.",
      )
      setPadding(0, 0, 0, 12)
    }
    val b = AlertDialog.Builder(activity)
      .setTitle(txt("Kiosk-Modus einrichten", "Kiosk modunu kur"))
      .setView(box(info, p1, p2))
      .setCancelable(!force)
      .setPositiveButton(if (had) "OK" else txt("Kiosk starten", "Kiosk’u başlat"), null)
    if (!force) b.setNegativeButton(txt("Abbrechen", "Vazgeç"), null)
    // getButton only returns the button once the dialog is shown. Replacing its listener keeps the
    // dialog open on invalid input.
    val d = show(b)
    // Button manuell holen, damit der Dialog bei ungültigem PIN nicht schließt
    d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      val a = p1.text.toString()
      when {
        // Example: "123" fails here; "1234" with a different repeat fails on the next check.
        a.length < 4 -> p1.error = txt("Mindestens 4 Ziffern", "En az 4 rakam")
        a != p2.text.toString() -> p2.error = txt("PINs stimmen nicht überein", "PIN’ler aynı değil")
        else -> { savePin(a); d.dismiss(); if (!had) enable() }
      }
    }
  }

  /**
   * Runs ok only after a correct PIN. Five wrong entries in a row close the dialog and block it
   * for 60 s.
   */
  private fun askPin(ok: () -> Unit) {
    val now = SystemClock.elapsedRealtime()
    if (now < blockedUntil) {
      toast(txt("Zu viele Fehlversuche. Bitte ", "Çok fazla hatalı deneme. Lütfen ") +
        ((blockedUntil - now) / 1000 + 1) + txt(" Sekunden warten.", " saniye bekleyin."))
      return
    }
    val p = field("PIN")
    val d = show(AlertDialog.Builder(activity)
      .setTitle(txt("Kiosk-PIN", "Kiosk PIN"))
      .setView(box(p))
      .setPositiveButton("OK", null)
      .setNegativeButton(txt("Abbrechen", "Vazgeç"), null))
    d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      if (checkPin(p.text.toString())) { wrong = 0; d.dismiss(); ok() }
      else {
        wrong += 1; p.setText("")
        // The counter resets to 0 at the lockout, so after 60 s another five attempts are allowed.
        if (wrong >= 5) { wrong = 0; blockedUntil = SystemClock.elapsedRealtime() + 60_000; d.dismiss()
          toast(txt("Zu viele Fehlversuche. 60 Sekunden gesperrt.", "Çok fazla hatalı deneme. 60 saniye kilitli.")) }
        else p.error = txt("Falsche PIN", "Yanlış PIN")
      }
    }
  }

  private fun menu() {
    // Labels and actions are kept as pairs, so the index that setItems passes selects the matching
    // action.
    val items = mutableListOf<Pair<String, () -> Unit>>()
    if (on) items += txt("Kiosk-Modus beenden", "Kiosk modunu kapat") to { disable() }
    else items += txt("Kiosk-Modus starten", "Kiosk modunu başlat") to { enable() }
    items += txt("WLAN-Einstellungen", "Wi-Fi ayarları") to { openSettings(Settings.ACTION_WIFI_SETTINGS) }
    items += txt("Android-Einstellungen", "Android ayarları") to { openSettings(Settings.ACTION_SETTINGS) }
    items += txt("PIN ändern", "PIN’i değiştir") to { setup(force = false) }
    // Shown only to the device owner. The confirmation dialog stands between the menu and
    // release().
    if (owner) items += txt("Geräteverwaltung entfernen", "Cihaz yönetimini kaldır") to {
      show(AlertDialog.Builder(activity)
        .setTitle(txt("Geräteverwaltung entfernen?", "Cihaz yönetimi kaldırılsın mı?"))
        .setMessage(txt(
          "Der Kiosk-Modus wird beendet und kann danach nur über den QR-Code bei einer Neueinrichtung wieder voll aktiviert werden.",
          "Kiosk modu kapanır. Tam kiosk modu ancak telefon sıfırlanıp QR kod ile yeniden kurulursa geri gelir.",
        ))
        .setPositiveButton(txt("Entfernen", "Kaldır")) { _, _ -> release() }
        .setNegativeButton(txt("Abbrechen", "Vazgeç"), null))
    }
    show(AlertDialog.Builder(activity)
      .setTitle(txt("Kiosk-Modus", "Kiosk modu") + if (owner) " · Geräteverwaltung" else "")
      .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
      .setNegativeButton(txt("Schließen", "Kapat"), null))
  }
}
