/*
 * Shows at most the first 30 characters of the exception message as error status and hides the
 * progress bar; a null message prints as "null".
 */
package com.example.vibrotactileapp

import android.view.View

fun MainActivity.showMidiError(e: Exception) {
    val displayText = "❌ Error: ${e.message?.take(30)}..."
    txtStatus.text = displayText
    progressBar.visibility = View.GONE
}
