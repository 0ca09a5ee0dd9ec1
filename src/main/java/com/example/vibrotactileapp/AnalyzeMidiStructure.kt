/*
 * Resets the progress bar to 0 of 100, shows it with a status message, then calls fakeProgress(20,
 * 1500).
 */
package com.example.vibrotactileapp

import android.view.View

suspend fun MainActivity.analyzeMidiStructure(){
    txtStatus.text = "🔍 Analyzing MIDI structure..."
    progressBar.max = 100
    progressBar.progress = 0
    progressBar.visibility = View.VISIBLE

    fakeProgress(20, 1500)
}
