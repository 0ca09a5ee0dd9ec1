/*
 * Sends a 500 ms test pulse at 70 plus band start divided by 100, so a band starting at 2000 gives
 * 90.
 */
package com.example.vibrotactileapp

private suspend fun testDeviceCoroutine(device: MainActivity.ESP32Device, activity: MainActivity): Boolean {
    val intensity = (device.assignedFrequencyRange.first / 100 + 70)
    return activity.sendVibrationCommand(device.ip, intensity, 500)
}
