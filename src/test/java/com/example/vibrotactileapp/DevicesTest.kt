package com.example.vibrotactileapp

import com.example.vibrotactileapp.MainActivity.ESP32Device
import com.example.vibrotactileapp.MainActivity.MidiNote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /**
     * JUnit makes a new instance for each test, so each test binds fresh servers to port 80 on
     * both addresses; stopBoards must release them, or the next test's boards could not bind.
     */
    private val boards = listOf(Esp32Board("127.0.0.1"), Esp32Board("127.0.0.2"))

    @After
    fun stopBoards() = boards.forEach { it.stop() }

    /**
     * Connecting ends with a device test whose status line contains "devices responded", so this
     * returns only after that test is done.
     */
    private fun connected(activity: MainActivity = startApp().get()): MainActivity {
        activity.click(R.id.btnConnect)
        waitUntil { "devices responded" in activity.text(R.id.txtStatus) }
        return activity
    }

    @Test
    fun connectFindsTheBoardsAndTestsThem() {
        val activity = connected()

        assertEquals("Disconnect All (2)", activity.text(R.id.btnConnect))
        assertEquals("✅ Test completed: 2/2 devices responded", activity.text(R.id.txtStatus))
        assertEquals("All devices tested successfully!", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.showedToast("Connected to 2 devices!"))
    }

    @Test
    fun connectOffTheEsp32NetworkSaysSo() {
        val activity = startApp(ssid = "HomeWiFi").get()
        activity.click(R.id.btnConnect)
        waitUntil { "Not connected" in activity.text(R.id.txtStatus) }

        assertEquals("❌ Not connected to ESP32 network", activity.text(R.id.txtStatus))
        assertEquals("Connect to ESP32", activity.text(R.id.btnConnect))
    }

    @Test
    fun testCountsTheBoardsThatAnswer() {
        val activity = startApp().get()
        activity.click(R.id.btnTest)
        assertEquals("Please connect to ESP32 devices first", ShadowToast.getTextOfLatestToast())

        connected(activity)
        // Connecting already left "2/2" in the status, so a new toast is the only sign that this
        // second test has finished.
        val toasts = ShadowToast.shownToastCount()
        activity.click(R.id.btnTest)
        waitUntil { ShadowToast.shownToastCount() > toasts }
        assertEquals("✅ Test completed: 2/2 devices responded", activity.text(R.id.txtStatus))
        // With the second server stopped, only one of the two known boards answers, which gives
        // 1/2 and a warning toast.
        boards[1].stop()
        activity.click(R.id.btnTest)
        waitUntil { "1/2" in activity.text(R.id.txtStatus) }
        assertEquals("✅ Test completed: 1/2 devices responded", activity.text(R.id.txtStatus))
        assertEquals("Warning: 1 devices didn't respond", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playSendsEachPatternToItsBoardAndASecondTapStops() {
        val activity = connected()
        activity.click(R.id.btnPlay)
        assertEquals("Please select a MIDI file first", ShadowToast.getTextOfLatestToast())
        // Note 36 (65 Hz, board 1) for 150 ticks and note 48 (130 Hz, board 2) for 600 ticks.
        activity.pick(midiFile("play.mid", intArrayOf(0, 0x90, 36, 50, 0, 0x90, 48, 70, 0x81, 0x16, 0x80, 36, 0, 0x83, 0x42, 0x80, 48, 0)))
        waitUntil { "ready" in activity.text(R.id.txtStatus) }
        activity.click(R.id.btnPlay)
        // Three vibrate requests are expected: one for the 150-tick note and two pulses for the
        // 600-tick note.
        waitUntil { boards.sumOf { it.vibrations.size } == 3 }

        assertEquals(listOf(65 to 150), boards[0].vibrations)
        assertEquals(listOf(70 to 150, 59 to 150), boards[1].vibrations)
        assertEquals("Stop Music", activity.text(R.id.btnPlay))
        activity.click(R.id.btnPlay)
        assertEquals("⏹️ Playback stopped", activity.text(R.id.txtStatus))
        assertEquals("Play Music", activity.text(R.id.btnPlay))
    }

    @Test
    fun disconnectForgetsTheBoards() {
        val activity = connected()
        activity.click(R.id.btnConnect)

        assertEquals("Disconnected from all devices", activity.text(R.id.txtStatus))
        assertEquals("Connect to ESP32", activity.text(R.id.btnConnect))
        activity.click(R.id.btnPlay)
        assertEquals("Please connect to ESP32 devices first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNoteGoesToTheFreeBoardOfItsBandOrElseTheFirstBoard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        @Suppress("UNCHECKED_CAST")
        val devices = MainActivity::class.java.getDeclaredField("connectedDevices").apply { isAccessible = true }.get(activity) as MutableMap<String, ESP32Device>
        fun device(id: String, band: IntRange) = ESP32Device(id, "127.0.0.1", assignedFrequencyRange = band).also { devices[id] = it }
        fun boardFor(note: Int, busy: Map<String, Long> = emptyMap()) = activity.callPrivate("findBestDeviceForNote", MidiNote(note, 100, 0, 1000), busy)

        val subBass = device("ESP32-1", 20..80)
        // With only the 20..80 board known, note 72 still goes to it, because a note with no board
        // in its band falls back to the first board.
        assertEquals(subBass, boardFor(72))
        val bass = device("ESP32-2", 80..200)
        assertEquals(bass, boardFor(48))
        assertEquals(subBass, boardFor(36))
        val fullRange = device("ESP32-3", 20..4000)
        // Note 36 fits both ESP32-1 and ESP32-3. When ESP32-1 is in the busy map with 1200, later
        // than the note's timestamp of 1000, the free ESP32-3 gets the note; when ESP32-3 is busy,
        // ESP32-1 does.
        assertEquals(fullRange, boardFor(36, mapOf("ESP32-1" to 1200L)))
        assertEquals(subBass, boardFor(36, mapOf("ESP32-3" to 1200L)))
    }
}
