/*
 * Orders MidiNote values by ascending timestamp through compareValues; equal timestamps compare as
 * 0.
 */
package com.example.vibrotactileapp

class MidiNoteTimestampComparator : Comparator<MainActivity.MidiNote> {
    override fun compare(a: MainActivity.MidiNote, b: MainActivity.MidiNote): Int =
        compareValues(a.timestamp, b.timestamp)
}
