/*
 * Shows the playback percentage in the status text and the progress bar; it must run on the main
 * thread.
 */
package com.example.vibrotactileapp

private suspend fun updateProgressCoroutine(activity: MainActivity, progress: Int) {
    activity.txtStatus.text = "\uD83C\uDFB5 Playing... $progress%"
    activity.progressBar.progress = progress
}
