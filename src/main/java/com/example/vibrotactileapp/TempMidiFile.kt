/*
 * Delegates to createTempMidiFile for the URI and returns its File, which may be null.
 */
package com.example.vibrotactileapp

import android.net.Uri

import java.io.File

fun MainActivity.tempMidiFile(uri: Uri): File? {
    return createTempMidiFile(uri)
}
