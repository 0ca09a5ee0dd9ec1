/*
 * Helpers shared by the tests and the launcher. They set up the emulated host (granted
 * permissions, a WiFi SSID, board addresses on loopback), start the app, click buttons and answer
 * its file picker. They also drive the main looper while background threads work, build MIDI files
 * and reach private methods. The property and permissions are set before setup() creates the
 * activity, so the app sees them from its first lifecycle call.
 */
package com.example.vibrotactileapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

// What the host gives the app in the tests and the launcher.

val PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.INTERNET, Manifest.permission.READ_MEDIA_AUDIO
)

/**
 * Replaces the connection info on the application's WifiManager, so the new SSID is seen the next
 * time the app reads it.
 */
fun setSsid(ssid: String) {
    val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
    shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
}

/** Starts the manifest's launcher activity with its permissions granted, pointed at boards on 127.0.0.x. */
@Suppress("UNCHECKED_CAST")
fun startApp(ssid: String = "ESP32-C3-WiFi"): ActivityController<MainActivity> {
    // This prefix puts the board addresses on 127.0.0.x, where the Esp32Board servers listen.
    System.setProperty("esp32.base.ip", "127.0.0")
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*PERMISSIONS)
    setSsid(ssid)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The class comes from the launch intent, so this starts whatever activity the manifest
    // launches, cast to MainActivity.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Clicks Select MIDI File and answers the picker with the file. */
fun Activity.pick(file: File) {
    click(R.id.btnSelectFile)
    // The click must have started the picker; otherwise nextStartedActivityForResult has nothing
    // to answer.
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Runs the main looper, whose clock goes step times faster than the IO threads', until the condition holds. */
fun waitUntil(step: Long = 50, condition: () -> Boolean) {
    // Fails after 20 s of real time. The 10 ms sleep lets the IO threads progress, while idleFor
    // runs the main-thread callbacks due within step ms.
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
    }
}

/** A Standard MIDI File of the tracks' event bytes, 96 ticks a quarter, in the app's files folder. */
fun midiFile(name: String, vararg tracks: IntArray): File {
    val out = ByteArrayOutputStream()
    fun put(vararg bytes: Int) = bytes.forEach { out.write(it) }
    put(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 1, 0, tracks.size, 0, 96)
    // Each track's length is written as four big-endian bytes, and the top two are always zero.
    tracks.forEach { put(0x4D, 0x54, 0x72, 0x6B, 0, 0, it.size shr 8, it.size and 0xFF); put(*it) }
    return File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(out.toByteArray()) }
}

/** Calls one of MainActivity's private methods. */
fun MainActivity.callPrivate(name: String, vararg args: Any?): Any? =
    MainActivity::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)
