/*
 * Sends one pattern's intensity and duration to a device's address through the activity.
 */
package com.example.vibrotactileapp

private suspend fun sendVibrationCoroutine(activity: MainActivity, device: MainActivity.ESP32Device, pattern: MainActivity.VibrationPattern) =
    activity.sendVibrationCommand(device.ip, pattern.intensity, pattern.duration.toInt())
