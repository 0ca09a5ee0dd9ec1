/*
 * Writes a playback error to the activity's status text and logs the exception.
 */
package com.example.vibrotactileapp

import android.util.Log

private suspend fun playbackErrorCoroutine(activity: MainActivity, e: Exception) = activity.run {
    txtStatus.text = "\u274C Playback error: ${e.message}"
    Log.e("MainActivity", "Playback error", e)
}
