/*
 * Builds a MIDI result for a URI and returns it paired with true when it came from a pre-mapped
 * song found by file name, or false when the file was processed. The processing path applies
 * sustain, marks percussion, generates vibration patterns and splits long melodic ones.
 */
package com.example.vibrotactileapp

import android.net.Uri

suspend fun MainActivity.loadMidiProcessingResult(uri: Uri): Pair<MainActivity.MidiProcessingResult, Boolean> {
    val fileName = getFileNameFromUri(uri)
    val preMappedSongs = loadPreMappedSongs()
    // A null file name skips the lookup, so the file is processed.
    val preMappedSong = fileName?.let { preMappedSongs[it] }

    // Load MIDI data
    updateProgressOnMain(40, "📖 Reading note data...")

    return if (preMappedSong != null) {
        // Use pre-mapped data
        val result = processPreMappedSong(preMappedSong)
        updateProgressOnMain(100, "✅ Pre-mapped loaded")
        Pair(result, true)
    } else {
        // Process MIDI file
        updateProgressOnMain(50, "⚙️ Processing MIDI...")
        val rawResult = processMidiData(uri)

        // Apply effects
        updateProgressOnMain(60, "🔧 Applying effects...")

        // Apply sustain pedal logic
        val sustainedNotes = applySustainPedal(rawResult.notes)

        val processedNotes = sustainedNotes.map { note ->
            note.copy(
                isPercussion = note.channel == 9 || (note.duration < 50)
            )
        }

        // Generate patterns, splitting long melodic notes
        updateProgressOnMain(80, "🎛️ Generating patterns...")
        // Patterns longer than 500 that are not percussion are expanded by splitLongNote; all
        // others pass through as single items.
        val patterns = createVibrationPatterns(processedNotes).flatMap { note ->
            if (note.duration > 500 && !note.isPercussion) {
                splitLongNote(note)
            } else {
                listOf(note)
            }
        }

        // copy keeps rawResult's other fields and replaces just notes and patterns.
        val finalResult = rawResult.copy(
            notes = processedNotes,
            vibrationPatterns = patterns
        )

        Pair(finalResult, false)
    }
}
