/*
 * Checks the WiFi line MainActivity shows on start and after each resume, and the toast it shows
 * when the permissions it asked for are refused.
 */
package com.example.vibrotactileapp

import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun grantedPermissionsShowTheWifiLineAndResumingRefreshesIt() {
        val controller = startApp()
        assertEquals("✅ Connected to ESP32 network: ESP32-C3-WiFi", controller.get().text(R.id.txtWifiInfo))

        setSsid("HomeWiFi")
        // The pause and resume is what makes the activity read the new SSID and WiFi state.
        controller.pause().resume()
        assertEquals("📡 Current: HomeWiFi\n💡 Connect to 'ESP32-C3-WiFi' for ESP32 devices", controller.get().text(R.id.txtWifiInfo))

        controller.get().applicationContext.getSystemService(WifiManager::class.java).setWifiEnabled(false)
        controller.pause().resume()
        assertEquals("⚠️ WiFi disabled. Enable WiFi to connect to ESP32 devices.", controller.get().text(R.id.txtWifiInfo))
    }

    @Test
    fun refusedPermissionsShowAToast() {
        // Built directly rather than through startApp, so no permissions are granted and the
        // activity asks for them; the denial is then fed back for exactly the permissions it
        // requested.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        assertEquals("All permissions required for vibrotactile functionality", ShadowToast.getTextOfLatestToast())
    }
}
