/*
 * Orders VibrationPattern values by ascending timestamp through compareValues, matching
 * MidiNoteTimestampComparator.
 */
package com.example.vibrotactileapp

class VibrationPatternTimestampComparator : Comparator<MainActivity.VibrationPattern> {
    override fun compare(a: MainActivity.VibrationPattern, b: MainActivity.VibrationPattern): Int =
        compareValues(a.timestamp, b.timestamp)
}
