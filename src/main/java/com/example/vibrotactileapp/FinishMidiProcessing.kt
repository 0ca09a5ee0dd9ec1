/*
 * Stores a processed MIDI result on the activity, then writes a status summary and passes the
 * result to updateProcessingStats.
 */
package com.example.vibrotactileapp

suspend fun MainActivity.finishMidiProcessing(
    midiResult: MainActivity.MidiProcessingResult,
    isPreMapped: Boolean
) {
    // Store the result for playback
    currentMidiData = midiResult
    fakeProgress(100, 300)

    // Update UI
    txtStatus.text = buildString {
        append(if (isPreMapped) "✅ Pre-mapped" else "🎵 Processed")
        append(" ${midiResult.notes.size} notes")
        // Pre-mapped results leave the vibration count out of the summary.
        if (!isPreMapped) append(", ${midiResult.vibrationPatterns.size} vibrations")
        append(" | MIDI ready for playback")
    }

    updateProcessingStats(midiResult)
}
