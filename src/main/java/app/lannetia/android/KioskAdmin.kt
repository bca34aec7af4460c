package app.lannetia.android

import android.app.admin.DeviceAdminReceiver

/** Geräteverwaltung (Device Admin) für den Kiosk-Modus; Kiosk richtet alle Richtlinien damit ein. */
class KioskAdmin : DeviceAdminReceiver()
