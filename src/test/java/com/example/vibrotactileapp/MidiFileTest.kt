/*
 * Checks how MainActivity turns a MIDI file into notes and vibration settings, both through the
 * file picker into the status line and toast, and directly through MidiParser and the per-note
 * helpers. The picker tests use startApp and midiFile. The helper tests use a bare activity and
 * call private methods by name via callPrivate, so renaming one or changing its parameters fails
 * only at run time.
 */
package com.example.vibrotactileapp

import android.widget.TextView
import com.example.vibrotactileapp.MainActivity.MidiNote
import com.example.vibrotactileapp.MainActivity.MidiParser
import com.example.vibrotactileapp.MainActivity.MidiParser.EventType
import com.example.vibrotactileapp.MainActivity.MidiParser.MidiEvent
import com.example.vibrotactileapp.MainActivity.VibrationPattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MidiFileTest {
    /**
     * The activity is lazy and never set up, so the helper tests skip onCreate entirely.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).get() }

    @Test
    fun selectingAMidiFileProcessesItAndShowsTheResult() {
        val activity = startApp().get()
        // A note for 96 ticks, then a drum note on channel 9.
        activity.pick(midiFile("song.mid", intArrayOf(0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0x99, 36, 100, 0x60, 0x89, 36, 0)))
        waitUntil { "ready" in activity.text(R.id.txtStatus) }

        // The channel 9 note is the one counted under Percussion, while both notes count under
        // Notes.
        assertEquals("🎵 Processed 2 notes, 0 vibrations | MIDI ready for playback", activity.text(R.id.txtStatus))
        assertEquals("Notes: 2\nVibrations: 0\nDuration: 0s\nPercussion: 1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileNamedLikeAPreMappedSongLoadsItsStoredNotesInsteadOfParsing() {
        val activity = startApp().get()
        // The file's content is not MIDI, so loading 4 notes shows they come from the file name
        // alone.
        activity.pick(File(activity.filesDir, "shake_it.mid").apply { writeText("not parsed") })
        waitUntil { "ready" in activity.text(R.id.txtStatus) }

        assertEquals("✅ Pre-mapped 4 notes | MIDI ready for playback", activity.text(R.id.txtStatus))
        assertEquals("Notes: 4\nVibrations: 0\nDuration: 2s\nPercussion: 1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileThatIsNotMidiShowsTheErrorDialogAndStatus() {
        val activity = startApp().get()
        activity.pick(File(activity.filesDir, "notes.txt").apply { writeText("hello") })
        waitUntil { ShadowDialog.getLatestDialog() != null }

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Processing Error", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals("Invalid MIDI file format", dialog.findViewById<TextView>(android.R.id.message).text)
        assertEquals("❌ Error: Invalid MIDI file format...", activity.text(R.id.txtStatus))
    }

    @Test
    fun parserReadsTracksDeltaTimesAndTempoAndRejectsOtherFiles() {
        // Track one holds a tempo event, then a note-on on channel 3 after the variable-length
        // delta 0x81 0x48 (1×128 + 72 = 200 ticks). Track two holds a control change after 96
        // ticks, then a note-off on channel 3.
        val file = midiFile("two.mid",
            intArrayOf(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x81, 0x48, 0x93, 60, 90),
            intArrayOf(0x60, 0xB0, 64, 127, 0, 0x83, 60, 0))
        val midi = MidiParser.parse(file.inputStream())

        assertEquals(96, midi.ticksPerQuarter)
        // Events keep their delta times rather than absolute ticks, and the tempo event is stored
        // with zeroed channel and data.
        assertEquals(listOf(MidiEvent(0, EventType.TEMPO, 0, 0, 0), MidiEvent(200, EventType.NOTE_ON, 3, 60, 90)), midi.tracks[0].events)
        assertEquals(listOf(MidiEvent(96, EventType.CONTROL_CHANGE, 0, 64, 127), MidiEvent(0, EventType.NOTE_OFF, 3, 60, 0)), midi.tracks[1].events)
        assertThrows(IOException::class.java) { MidiParser.parse("RIFF0000WAVEfmt ".byteInputStream()) }
    }

    @Test
    fun trackNotesCloseOnNoteOffZeroVelocityPedalReleaseAndTrackEnd() {
        // In absolute ticks, note 60 sounds from 0 to 100, and note 62 ends at 150 through a
        // note-on of velocity 0. Note 64 is released at 200 while controller 64 is held, so it
        // lasts until the release at 300. Note 67 is still open when the track ends at 350, and it
        // is expected with duration 100.
        val events = listOf(
            MidiEvent(0, EventType.NOTE_ON, 0, 60, 100),
            MidiEvent(100, EventType.NOTE_OFF, 0, 60, 0),
            MidiEvent(0, EventType.NOTE_ON, 0, 62, 90),
            MidiEvent(50, EventType.NOTE_ON, 0, 62, 0),
            MidiEvent(0, EventType.CONTROL_CHANGE, 0, 64, 127),
            MidiEvent(0, EventType.NOTE_ON, 0, 64, 80),
            MidiEvent(50, EventType.NOTE_OFF, 0, 64, 0),
            MidiEvent(100, EventType.CONTROL_CHANGE, 0, 64, 0),
            MidiEvent(0, EventType.NOTE_ON, 0, 67, 70),
            MidiEvent(50, EventType.TEMPO, 0, 0, 0)
        )
        @Suppress("UNCHECKED_CAST")
        val notes = activity.callPrivate("processMidiTrack", MidiParser.Track(events)) as List<MidiNote>

        assertEquals(listOf(Triple(60, 0L, 100L), Triple(62, 100L, 50L), Triple(64, 150L, 150L), Triple(67, 300L, 100L)),
            notes.map { Triple(it.note, it.timestamp, it.duration) })
    }

    @Test
    fun intensityAndDurationFollowPercussionVelocityAndPitch() {
        fun intensity(note: MidiNote) = activity.callPrivate("calculateIntensity", note)
        fun duration(note: MidiNote) = activity.callPrivate("calculateVibrationDuration", note)

        // Expected values: percussion notes 42 and 60 at velocity 50 give 70 and 65. For other
        // notes, velocity 10 is held at 30 and 120 at 100; at velocity 50, low note 36 scores 65,
        // note 60 scores 60 and high note 90 scores 58.
        assertEquals(70, intensity(MidiNote(42, 50, 9, 0, 300, isPercussion = true)))
        assertEquals(65, intensity(MidiNote(60, 50, 9, 0, 300, isPercussion = true)))
        assertEquals(30, intensity(MidiNote(60, 10, 0, 0, 300)))
        assertEquals(100, intensity(MidiNote(60, 120, 0, 0, 300)))
        assertEquals(65, intensity(MidiNote(36, 50, 0, 0, 100)))
        assertEquals(58, intensity(MidiNote(90, 50, 0, 0, 300)))
        assertEquals(60, intensity(MidiNote(60, 50, 0, 0, 100)))

        // Percussion maps 400, 100 and 2000 ms to 100, 50 and 300. Other notes are held between
        // 100 and 2000 ms, and 500 passes unchanged.
        assertEquals(100L, duration(MidiNote(38, 100, 9, 0, 400, isPercussion = true)))
        assertEquals(50L, duration(MidiNote(38, 100, 9, 0, 100, isPercussion = true)))
        assertEquals(300L, duration(MidiNote(38, 100, 9, 0, 2000, isPercussion = true)))
        assertEquals(100L, duration(MidiNote(60, 100, 0, 0, 50)))
        assertEquals(2000L, duration(MidiNote(60, 100, 0, 0, 3000)))
        assertEquals(500L, duration(MidiNote(60, 100, 0, 0, 500)))
    }

    @Test
    fun bpmComesFromTheGapsBetweenNotes() {
        fun bpm(gap: Long, count: Int) = activity.callPrivate("estimateBPM", List(count) { MidiNote(60, 100, 0, it * gap) })

        // A 500 ms gap gives 60000/500 = 120. Gaps of 100 ms and 2000 ms (600 and 30 by the same
        // sum) come out as 200 and 60. Nine notes 250 ms apart, or zero gaps, give 120.
        assertEquals(120, bpm(250, 9))
        assertEquals(120, bpm(500, 10))
        assertEquals(200, bpm(100, 10))
        assertEquals(60, bpm(2000, 10))
        assertEquals(120, bpm(0, 10))
    }

    @Test
    fun longNotesSplitIntoWeakeningPulses() {
        val pulses = activity.splitLongNote(VibrationPattern("ESP32-1", 80, 1000, 5000))

        // A 1000 ms note at 80 starting at 5000 becomes three 150 ms pulses 300 ms apart, each
        // weaker than the last (80, 68, 56), while a 299 ms note yields no pulses.
        assertEquals(listOf(Triple(80, 150L, 5000L), Triple(68, 150L, 5300L), Triple(56, 150L, 5600L)),
            pulses.map { Triple(it.intensity, it.duration, it.timestamp) })
        assertTrue(activity.splitLongNote(VibrationPattern("ESP32-1", 80, 299, 0)).isEmpty())
    }

    @Test
    fun comparatorsOrderByTimestamp() {
        val notes = listOf(300L, 100L, 200L).map { MidiNote(60, 100, 0, it) }
        val patterns = listOf(300L, 100L, 200L).map { VibrationPattern("ESP32-1", 50, 100, it) }

        assertEquals(listOf(100L, 200L, 300L), notes.sortedWith(MidiNoteTimestampComparator()).map { it.timestamp })
        assertEquals(listOf(100L, 200L, 300L), patterns.sortedWith(VibrationPatternTimestampComparator()).map { it.timestamp })
    }
}
