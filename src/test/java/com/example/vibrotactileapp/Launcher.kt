/*
 * Runs the app for a person to watch rather than to assert anything. It starts the app beside two
 * Esp32Board servers and replays the buttons named in the clicks property. After each click it
 * prints the screen text and latest toast, and at the end it prints each board's recorded
 * vibrations.
 */
package com.example.vibrotactileapp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app as its host would, beside two stand-in boards at 127.0.0.1 and 127.0.0.2, and
 * prints the screen. Not part of the test suite: mvn -q test -Dtest=Launcher. -Dclicks=btnConnect,
 * btnSelectFile,btnPlay clicks those buttons in turn, printing the screen after each; the file
 * picker answers with -Dmidi=<file>.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val boards = listOf(Esp32Board("127.0.0.1"), Esp32Board("127.0.0.2"))
        // This is lateinit because the media info provider only runs when the player prepares,
        // after startApp has assigned the activity and a file has been parsed into
        // currentMidiData.
        lateinit var activity: MainActivity
        // The host's player: it plays the picked file for as long as the app found it lasts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(activity.currentMidiData!!.totalDuration.toInt(), 0) }
        activity = startApp().get()
        show(activity)
        for (button in System.getProperty("clicks", "").split(",").filter { it.isNotBlank() }) {
            println("> $button")
            if (button == "btnSelectFile") activity.pick(File(System.getProperty("midi")))
            else activity.click(activity.resources.getIdentifier(button, "id", activity.packageName))
            val end = System.currentTimeMillis() + 5000
            // Each click gets five seconds of wall clock, with the looper advanced 20 ms between
            // 10 ms sleeps, so delayed work on both the main and IO threads can finish.
            waitUntil(step = 20) { System.currentTimeMillis() > end }
            show(activity)
        }
        boards.forEach { println("board: ${it.vibrations}"); it.stop() }
    }

    private fun show(activity: MainActivity) = println(
        listOf(R.id.txtWifiInfo, R.id.txtStatus, R.id.btnConnect, R.id.btnSelectFile, R.id.btnPlay, R.id.btnTest)
            .joinToString("\n") { activity.text(it) } + "\ntoast: " + ShadowToast.getTextOfLatestToast() + "\n"
    )
}
