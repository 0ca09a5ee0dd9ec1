package com.example.vibrotactileapp

import android.media.MediaPlayer

import java.io.File

private var mediaPlayer: MediaPlayer? = null

private var currentMidiFile: File? = null

// Values are already in milliseconds; these only make durations read as such.
inline val Long.ms get() = this

/**
 * Widens Int to Long so both types read as milliseconds.
 */
inline val Int.ms get() = this.toLong()

private suspend fun startPlayerCoroutine() {
    // Does nothing while mediaPlayer is still null.
    mediaPlayer?.start()
}
