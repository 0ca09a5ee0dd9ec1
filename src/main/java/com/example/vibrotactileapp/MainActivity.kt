/*
 * Turns a MIDI file into timed vibration commands sent over HTTP to up to six networked boards,
 * alongside local playback of the same file. A picked file is copied to the cache and turned into
 * a MidiProcessingResult, either by parsing it with MidiParser and processMidiTrack or from a
 * pre-mapped JSON song. In both cases createVibrationPatterns assigns each note to a connected
 * device by pitch and sorts the patterns by time. Pattern creation reads connectedDevices when it
 * runs, so devices must be connected before a file is processed, or no note finds a device.
 * Playback starts the shared MediaPlayer, then sleeps until each pattern's time and fires a
 * request, while stopVibrationPlayback and onDestroy tear this down.
 */
package com.example.vibrotactileapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.pow

// Currently loaded MIDI file and its player
private var currentMidiFile: File? = null
/**
 * Because these are top-level, the player and file outlive any single activity instance.
 * prepareMidiPlayback releases the old player before replacing it, and onDestroy releases it and
 * sets it to null.
 */
private var mediaPlayer: MediaPlayer? = null

// Values are already in milliseconds; these only make durations read as such.
inline val Long.ms get() = this

/**
 * Widens to Long, so an Int duration written as 500.ms can be added straight to Long timestamps.
 */
inline val Int.ms get() = this.toLong()

/**
 * Starts the shared player when one has been prepared and does nothing while mediaPlayer is null.
 */
private suspend fun startPlayerCoroutine() {
    mediaPlayer?.start()
}

/**
 * Holds the UI, the device map and two coroutine scopes. scope runs on the main thread for UI work
 * and the playback timing loop, while connectionScope runs discovery on IO. connectedDevices is a
 * ConcurrentHashMap because discovery writes it from IO while click handlers and playback read it
 * on the main thread. Both scopes use SupervisorJob, so one failing child does not cancel its
 * siblings, and onDestroy cancels both.
 */
class MainActivity : AppCompatActivity() {

    // UI Elements
    private lateinit var btnConnect: Button
    private lateinit var btnPlay: Button
    private lateinit var btnSelectFile: Button
    private lateinit var btnTest: Button
    /**
     * Internal rather than private, so the helper functions in the other files of this package can
     * write to the status text and the progress bar.
     */
    internal lateinit var txtStatus: TextView
    private lateinit var txtWifiInfo: TextView
    internal lateinit var progressBar: ProgressBar

    // ESP32 Management
    private val connectedDevices = ConcurrentHashMap<String, ESP32Device>()
    private val handler = Handler(Looper.getMainLooper())

    // Coroutine scopes
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val connectionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ESP32 network settings
    // The system property esp32.base.ip points a run at other boards, such as 127.0.0 on this machine.
    private val ESP32_BASE_IP = System.getProperty("esp32.base.ip", "192.168.4")
    private val ESP32_SSID = "ESP32-C3-WiFi"
    private val ESP32_PORT = 80
    /**
     * Caps how many devices discovery keeps, and matches the six bands in
     * getFrequencyRangeForDevice; a seventh device would get the full-range fallback.
     */
    private val MAX_DEVICES = 6

    // Connection parameters
    private val CONNECTION_TIMEOUT = 5000
    private val READ_TIMEOUT = 3000

    // Playback state
    private var isPlaying = false
    /**
     * The loop checks isPlaying before each pattern, so clearing it stops sending at the next
     * pattern. Keeping the job also lets stopVibrationPlayback and onDestroy cancel a sleep that
     * is already running.
     */
    private var playbackJob: Job? = null

    // Latency compensation for better sync
    private val LATENCY_COMPENSATION_MS = 50L

    // Device represents an ESP32 unit
    data class ESP32Device(
        val id: String,
        val ip: String,
        val isConnected: Boolean = false,
        val lastPing: Long = 0,
        val assignedFrequencyRange: IntRange
    )

    // Minimal Standard MIDI File parser
    object MidiParser {
        /**
         * Holds each track's events in file order, plus the header's division value.
         */
        data class MidiData(
            val tracks: List<Track>,
            val ticksPerQuarter: Int
        )

        data class Track(val events: List<MidiEvent>)

        /**
         * deltaTime is the gap since the previous event of the same track. data1 and data2 hold
         * note and velocity for note events, controller and value for control change, and both are
         * zero for tempo.
         */
        data class MidiEvent(
            val deltaTime: Long,
            val type: EventType,
            val channel: Int,
            val data1: Int,
            val data2: Int
        )

        /**
         * parse only ever emits NOTE_ON, NOTE_OFF, CONTROL_CHANGE and TEMPO; processMidiTrack logs
         * any other type in its else branch.
         */
        enum class EventType {
            NOTE_ON, NOTE_OFF, CONTROL_CHANGE, TEMPO, PROGRAM_CHANGE, OTHER
        }

        /**
         * Reads the whole stream into memory, checks the header, then walks the track chunks. For
         * each event it reads a variable-length delta time and a status byte, then advances past
         * that status's data bytes, and only note and control events are kept with their data. Any
         * exception inside a track stops that track but keeps the events gathered so far; only a
         * bad header throws.
         */
        fun parse(inputStream: InputStream): MidiData {
            val bytes = inputStream.readBytes()
            var pos = 0

            // Header chunk must start with "MThd"
            if (bytes.size < 14 || bytes[0].toInt() != 0x4D || bytes[1].toInt() != 0x54 ||
                bytes[2].toInt() != 0x68 || bytes[3].toInt() != 0x64) {
                throw IOException("Invalid MIDI file format")
            }

            // Skips the id and the length field without reading the length, so the fields are
            // taken from offsets 8 to 13.
            pos += 8 // Chunk id and header length
            // Each field is 16-bit big-endian, made of the high byte shifted by 8 OR'd with the
            // low byte. Masking with 0xFF undoes Kotlin's signed Byte, so the pair 0x01 0xE0 gives
            // 256 + 224 = 480 rather than a negative value.
            val format = ((bytes[pos].toInt() and 0xFF) shl 8) or (bytes[pos + 1].toInt() and 0xFF)
            val numTracks = ((bytes[pos + 2].toInt() and 0xFF) shl 8) or (bytes[pos + 3].toInt() and 0xFF)
            val ticksPerQuarter = ((bytes[pos + 4].toInt() and 0xFF) shl 8) or (bytes[pos + 5].toInt() and 0xFF)
            // pos is now 14, where the first track chunk is expected.
            pos += 6

            val tracks = mutableListOf<Track>()
            // The loop below stops at the header's track count, at the end of the data, or at the
            // first chunk whose id does not match. A foreign chunk between tracks therefore ends
            // parsing early, with fewer tracks than numTracks.
            var trackIndex = 0

            // Each track chunk must start with "MTrk"
            while (trackIndex < numTracks && pos + 8 <= bytes.size &&
                bytes[pos].toInt() == 0x4D && bytes[pos + 1].toInt() == 0x54 &&
                bytes[pos + 2].toInt() == 0x72 && bytes[pos + 3].toInt() == 0x6B) {
                pos += 4

                // Track length is 32-bit big-endian: bytes 00 00 01 00 give 256.
                val trackLength = ((bytes[pos].toInt() and 0xFF) shl 24) or
                        ((bytes[pos + 1].toInt() and 0xFF) shl 16) or
                        ((bytes[pos + 2].toInt() and 0xFF) shl 8) or
                        (bytes[pos + 3].toInt() and 0xFF)
                pos += 4

                // Events stop at this declared end, and the inner loop also stops at the end of
                // the buffer, so a length running past the data is clipped.
                val trackEnd = pos + trackLength
                val events = mutableListOf<MidiEvent>()

                while (pos < trackEnd && pos < bytes.size) {
                    try {
                        // Every event starts with its delta time, even meta events.
                        val (deltaTime, newPos) = readVariableLength(bytes, pos)
                        pos = newPos

                        // Data can end right after a delta time; this stops the track without
                        // reading past the array.
                        if (pos >= bytes.size) break

                        // For channel messages the high nibble selects the branch below and the
                        // low nibble is the channel.
                        val status = bytes[pos].toInt() and 0xFF
                        pos++

                        when (status) {
                            in 0x80..0x8F -> { // Note Off
                                // Both data bytes must exist. break leaves the event loop and ends
                                // this track.
                                if (pos + 1 >= bytes.size) break
                                val note = bytes[pos].toInt() and 0xFF
                                val velocity = bytes[pos + 1].toInt() and 0xFF
                                pos += 2
                                events.add(MidiEvent(deltaTime, EventType.NOTE_OFF, status - 0x80, note, velocity))
                            }
                            in 0x90..0x9F -> { // Note On
                                if (pos + 1 >= bytes.size) break
                                val note = bytes[pos].toInt() and 0xFF
                                val velocity = bytes[pos + 1].toInt() and 0xFF
                                pos += 2
                                // Subtracting the range base gives the channel, so status 0x93
                                // yields channel 3.
                                events.add(MidiEvent(deltaTime, EventType.NOTE_ON, status - 0x90, note, velocity))
                            }
                            in 0xA0..0xAF -> pos += 2 // Polyphonic aftertouch
                            in 0xB0..0xBF -> { // Control Change
                                if (pos + 1 >= bytes.size) break
                                val controller = bytes[pos].toInt() and 0xFF
                                val value = bytes[pos + 1].toInt() and 0xFF
                                pos += 2
                                events.add(MidiEvent(deltaTime, EventType.CONTROL_CHANGE, status - 0xB0, controller, value))
                            }
                            in 0xC0..0xCF -> pos += 1 // Program change
                            in 0xD0..0xDF -> pos += 1 // Channel pressure
                            in 0xE0..0xEF -> pos += 2 // Pitch bend
                            // A meta event is a type byte, a variable-length size and a body. The
                            // body is skipped whole, and a tempo event is recorded only as a
                            // marker with its value dropped.
                            0xFF -> { // Meta event
                                if (pos >= bytes.size) break
                                val metaType = bytes[pos].toInt() and 0xFF
                                pos++
                                val (length, newStart) = readVariableLength(bytes, pos)
                                // Jumps past the body. A size of 3 read ending at position 40
                                // leaves pos at 43.
                                pos = newStart + length.toInt()

                                if (metaType == 0x51 && length >= 3) { // Tempo
                                    events.add(MidiEvent(deltaTime, EventType.TEMPO, 0, 0, 0))
                                }
                            }
                            else -> pos++
                        }
                    } catch (e: Exception) {
                        // Out-of-range reads or other failures end only this track; the events
                        // collected so far are still added below.
                        break
                    }
                }

                // A track is added even when it has no events.
                tracks.add(Track(events))
                trackIndex++
            }

            return MidiData(tracks, ticksPerQuarter)
        }

        /**
         * Decodes a MIDI variable-length number. Each byte gives its low 7 bits, and a set high
         * bit means another byte follows, up to 4 bytes. Bytes 0x81 0x48 give (1 shl 7) or 0x48 =
         * 200 and move pos on by 2. It returns the value and the position after the last byte
         * read, and stops early with the partial value if the data ends.
         */
        private fun readVariableLength(bytes: ByteArray, startPos: Int): Pair<Long, Int> {
            var value = 0L
            var pos = startPos
            var byte: Int

            repeat(4) {
                if (pos >= bytes.size) return Pair(value, pos)
                byte = bytes[pos++].toInt() and 0xFF
                value = (value shl 7) or (byte and 0x7F).toLong()
                if (byte and 0x80 == 0) return Pair(value, pos)
            }

            return Pair(value, pos)
        }
    }

    /**
     * processPreMappedSong fills timestamp and duration in milliseconds, while processMidiTrack
     * fills them from summed delta times. instrument copies the channel for parsed files and is
     * left at 0 for pre-mapped ones.
     */
    data class MidiNote(
        val note: Int,
        val velocity: Int,
        val channel: Int,
        val timestamp: Long,
        val duration: Long = 0,
        val isPercussion: Boolean = false,
        val isSustainPedal: Boolean = false,
        val instrument: Int = 0
    )

    /**
     * deviceId is a key into connectedDevices and timestamp is an offset from playback start.
     * calculateIntensity keeps intensity at or below 100.
     */
    data class VibrationPattern(
        val deviceId: String,
        val intensity: Int,
        val duration: Long,
        val timestamp: Long,
        val isPercussion: Boolean = false
    )

    // Currently processed MIDI data
    internal var currentMidiData: MidiProcessingResult? = null

    // Result of MIDI processing
    data class MidiProcessingResult(
        val notes: List<MidiNote>,
        val vibrationPatterns: List<VibrationPattern>,
        val totalDuration: Long,
        val bpm: Int
    )

    // File picker launcher
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { processMidiFile(it) }
    }

    // Permission launcher
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        if (permissions.values.all { it }) {
            // Runs only when every requested permission came back granted.
            initializeApp()
        } else {
            // The app is left without initializeApp here, though onResume still refreshes the WiFi
            // text.
            Toast.makeText(this, "All permissions required for vibrotactile functionality", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Views must be bound before checkPermissions, because it can call initializeApp straight
        // away, which writes to txtWifiInfo.
        initViews()
        checkPermissions()
    }

    // Loads the pre-mapped songs listed in res/raw; each entry points to its own JSON resource
    internal fun loadPreMappedSongs(): Map<String, PreMappedSong> {
        // Reads an index JSON from a raw resource, then opens each entry's own raw JSON by name
        // and builds a PreMappedSong from its notes, optional beats and bpm. Any exception stops
        // the loop, and the songs added before the failure are still returned.
        val songsMap = mutableMapOf<String, PreMappedSong>()

        try {
            val jsonString = resources.openRawResource(R.raw.pre_mapped_songs).bufferedReader().use { it.readText() }
            val songsArray = JSONObject(jsonString).getJSONArray("songs")

            for (i in 0 until songsArray.length()) {
                val songEntry = songsArray.getJSONObject(i)
                val resourceName = songEntry.getString("jsonResource")
                // getIdentifier returns 0 for an unknown name, and openRawResource(0) then throws,
                // which ends loading at that entry.
                val resId = resources.getIdentifier(resourceName, "raw", packageName)
                val songJsonString = resources.openRawResource(resId).bufferedReader().use { it.readText() }
                val songJson = JSONObject(songJsonString)

                val notes = mutableListOf<PreMappedNote>()
                val notesArray = songJson.getJSONArray("notes")
                for (j in 0 until notesArray.length()) {
                    val noteJson = notesArray.getJSONObject(j)
                    notes.add(
                        PreMappedNote(
                            pitch = noteJson.getInt("pitch"),
                            velocity = noteJson.getInt("velocity"),
                            start = noteJson.getDouble("start").toFloat(),
                            end = noteJson.getDouble("end").toFloat(),
                            duration = noteJson.getDouble("duration").toFloat(),
                            instrument = noteJson.getInt("instrument")
                        )
                    )
                }

                // beats is optional and stays an empty list when the key is absent.
                val beats = mutableListOf<Float>()
                if (songJson.has("beats")) {
                    val beatsArray = songJson.getJSONArray("beats")
                    for (j in 0 until beatsArray.length()) {
                        beats.add(beatsArray.getDouble(j).toFloat())
                    }
                }

                // Keyed by filename, so a later entry with the same filename replaces an earlier
                // one.
                songsMap[songEntry.getString("filename")] = PreMappedSong(
                    filename = songEntry.getString("filename"),
                    title = songEntry.getString("title"),
                    artist = songEntry.getString("artist"),
                    bpm = songJson.getDouble("bpm").toFloat(),
                    notes = notes,
                    beats = beats
                )
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error loading pre-mapped songs", e)
        }

        return songsMap
    }

    // Function to process pre-mapped song data
    internal fun processPreMappedSong(song: PreMappedSong): MidiProcessingResult {
        // Convert PreMappedNotes to MidiNotes
        val midiNotes = song.notes.map { note ->
            MidiNote(
                note = note.pitch,
                velocity = note.velocity,
                channel = if (note.instrument == 9) 9 else 0,  // 9 is typically percussion channel
                timestamp = (note.start * 1000).toLong(),  // Convert to milliseconds
                duration = (note.duration * 1000).toLong(),
                isPercussion = note.instrument == 9,
                isSustainPedal = false
            )
        }

        // Create vibration patterns
        val vibrationPatterns = createVibrationPatterns(midiNotes)

        // Calculate total duration
        val totalDuration = song.notes.maxOfOrNull { it.end * 1000 }?.toLong() ?: 30000L

        // Get BPM
        val bpm = song.bpm.toInt()

        // Song times are in seconds and are scaled by 1000, so a note starting at 1.25 gets
        // timestamp 1250. totalDuration is the latest end in milliseconds, or 30000 when there are
        // no notes. bpm is truncated, so 127.9 becomes 127.
        return MidiProcessingResult(
            notes = midiNotes,
            vibrationPatterns = vibrationPatterns,
            totalDuration = totalDuration,
            bpm = bpm
        )
    }

    // Note from a pre-mapped song
    data class PreMappedNote(
        val pitch: Int,
        val velocity: Int,
        val start: Float,
        val end: Float,
        val duration: Float,
        val instrument: Int
    )

    // Song with pre-mapped notes and beats
    data class PreMappedSong(
        val filename: String,
        val title: String,
        val artist: String,
        val bpm: Float,
        val notes: List<PreMappedNote>,
        val beats: List<Float>
    )

    /**
     * Every lateinit view is bound here before setupUI attaches listeners that read them.
     */
    private fun initViews() {
        btnConnect = findViewById(R.id.btnConnect)
        btnSelectFile = findViewById(R.id.btnSelectFile)
        btnPlay = findViewById(R.id.btnPlay)
        btnTest = findViewById(R.id.btnTest)
        txtStatus = findViewById(R.id.txtStatus)
        txtWifiInfo = findViewById(R.id.txtWifiInfo)
        progressBar = findViewById(R.id.progressBar)

        setupUI()
    }

    /**
     * Requests the WiFi, location and internet permissions plus one media permission,
     * READ_MEDIA_AUDIO on API 33 and later and READ_EXTERNAL_STORAGE before that.
     */
    private fun checkPermissions() {
        val permissions = mutableListOf<String>()

        // Add necessary permissions
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE)
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissions.add(Manifest.permission.INTERNET)

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
            else -> {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        // If even one permission is missing, the whole list is requested again, not just the
        // missing ones.
        val permissionsNeeded = permissions.any {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsNeeded) {
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            initializeApp()
        }
    }

    /**
     * Called both after a granted request and when everything was already granted.
     */
    private fun initializeApp() {
        updateWifiStatus()
        updateUI()
    }

    private fun setupUI() {
        btnConnect.setOnClickListener {
            // An empty map is the only "not connected" state; there is no separate flag, so the
            // button toggles between discovery and disconnect.
            if (connectedDevices.isEmpty()) {
                discoverAndConnectDevices()
            } else {
                disconnectAllDevices()
            }
        }

        btnSelectFile.setOnClickListener {
            // GetContent filters the picker by this MIME type, and the chosen Uri goes to
            // processMidiFile.
            filePickerLauncher.launch("audio/midi")
        }

        btnPlay.setOnClickListener {
            if (connectedDevices.isEmpty()) {
                Toast.makeText(this, "Please connect to ESP32 devices first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (isPlaying) {
                stopVibrationPlayback()
            } else {
                // startVibrationPlayback returns Unit, which is not null, so the toast shows only
                // when no MIDI data is loaded.
                currentMidiData?.let { startVibrationPlayback(it) }
                    ?: Toast.makeText(this, "Please select a MIDI file first", Toast.LENGTH_SHORT).show()
            }
        }

        btnTest.setOnClickListener {
            if (connectedDevices.isEmpty()) {
                Toast.makeText(this, "Please connect to ESP32 devices first", Toast.LENGTH_SHORT).show()
            } else {
                testAllDevices()
            }
        }
    }

    /**
     * The SSID is reported wrapped in quotes, so the quotes are stripped before comparing it with
     * ESP32_SSID.
     */
    private fun updateWifiStatus() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (!wifiManager.isWifiEnabled) {
            txtWifiInfo.text = "\u26a0\ufe0f WiFi disabled. Enable WiFi to connect to ESP32 devices."
            return
        }

        val wifiInfo = wifiManager.connectionInfo
        val currentSSID = wifiInfo.ssid?.replace("\"", "") ?: "Unknown"

        if (currentSSID == ESP32_SSID) {
            txtWifiInfo.text = "\u2705 Connected to ESP32 network: $currentSSID"
        } else {
            txtWifiInfo.text = "\ud83d\udce1 Current: $currentSSID\n\ud83d\udca1 Connect to '$ESP32_SSID' for ESP32 devices"
        }
    }

    /**
     * Marks the UI busy, then probes on IO only when the phone is on the expected network. Each
     * probe waits up to 3 s to connect and 2 s to read, so seven silent hosts take about 35 s at
     * worst. Devices are numbered in the order they are found, so if host 1 is silent, the first
     * host found in the scan becomes ESP32-1 with band index 0.
     */
    private fun discoverAndConnectDevices() {
        txtStatus.text = "\ud83d\udd0d Connecting to ESP32 devices..."
        progressBar.visibility = View.VISIBLE
        btnConnect.isEnabled = false

        // This block runs on IO, so every view update inside it goes through runOnUiThread.
        connectionScope.launch {
            try {
                val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                val currentSSID = wifiManager.connectionInfo.ssid?.replace("\"", "") ?: ""

                if (currentSSID == ESP32_SSID) {
                    runOnUiThread {
                        txtStatus.text = "\ud83d\udce1 Connected to ESP32 network, finding devices..."
                    }

                    val foundDevices = mutableListOf<ESP32Device>()

                    // The access point address is tried first
                    val primaryIP = "$ESP32_BASE_IP.1"
                    runOnUiThread {
                        txtStatus.text = "\ud83d\udd0d Testing primary ESP32 IP: $primaryIP..."
                    }

                    // The primary host always gets id ESP32-1 and the lowest band.
                    if (testDeviceConnection(primaryIP)) {
                        val device = ESP32Device(
                            id = "ESP32-1",
                            ip = primaryIP,
                            isConnected = true,
                            lastPing = System.currentTimeMillis(),
                            assignedFrequencyRange = getFrequencyRangeForDevice(0)
                        )
                        foundDevices.add(device)

                        runOnUiThread {
                            txtStatus.text = "\u2705 Found ESP32 device at $primaryIP"
                        }
                    }

                    // At most one device is known at this point, so the scan below always runs.
                    if (foundDevices.size < MAX_DEVICES) {
                        runOnUiThread {
                            txtStatus.text = "\ud83d\udd0d Scanning for additional ESP32 devices..."
                        }

                        val possibleIPs = listOf(
                            "$ESP32_BASE_IP.2",
                            "$ESP32_BASE_IP.3",
                            "$ESP32_BASE_IP.4",
                            "$ESP32_BASE_IP.5",
                            "$ESP32_BASE_IP.6",
                            "$ESP32_BASE_IP.7"
                        )

                        // Test each IP individually
                        for (ip in possibleIPs) {
                            // There are seven candidate hosts and six slots, so this stops only
                            // when the first six all answered.
                            if (foundDevices.size >= MAX_DEVICES) break

                            runOnUiThread {
                                txtStatus.text = "\ud83d\udd0d Testing $ip..."
                            }

                            if (testDeviceConnection(ip)) {
                                val device = ESP32Device(
                                    id = "ESP32-${foundDevices.size + 1}",
                                    ip = ip,
                                    isConnected = true,
                                    lastPing = System.currentTimeMillis(),
                                    assignedFrequencyRange = getFrequencyRangeForDevice(foundDevices.size)
                                )
                                foundDevices.add(device)

                                runOnUiThread {
                                    txtStatus.text = "\u2705 Found device at $ip (${foundDevices.size}/$MAX_DEVICES)"
                                }
                            }
                        }
                    }

                    // Update connected devices map
                    connectedDevices.clear()
                    // The map is rebuilt only after the whole scan, and a scan that finds nothing
                    // leaves it empty, which also drops any earlier connection.
                    foundDevices.forEach { device ->
                        connectedDevices[device.id] = device
                    }

                    // On success the devices are probed once more through testAllDevices, which
                    // launches on the main scope.
                    runOnUiThread {
                        if (connectedDevices.isNotEmpty()) {
                            btnConnect.text = "Disconnect All (${connectedDevices.size})"
                            txtStatus.text = "\u2705 Connected to ${connectedDevices.size} ESP32 device(s)"
                            Toast.makeText(this@MainActivity, "Connected to ${connectedDevices.size} devices!", Toast.LENGTH_SHORT).show()

                            // Test all connected devices
                            testAllDevices()
                        } else {
                            txtStatus.text = "\u274c No ESP32 devices found"
                            Toast.makeText(this@MainActivity, "No devices found. Check ESP32 power and ensure you're connected to '$ESP32_SSID'", Toast.LENGTH_LONG).show()
                        }
                    }

                } else {
                    runOnUiThread {
                        txtStatus.text = "\u274c Not connected to ESP32 network"
                        txtWifiInfo.text = "Please connect to '$ESP32_SSID' in WiFi settings first"
                        progressBar.visibility = View.GONE
                        btnConnect.isEnabled = true
                    }
                }
            } catch (e: Exception) {
                // Any failure is reported here, and the finally block re-enables the button on
                // every path, success included.
                runOnUiThread {
                    txtStatus.text = "\u274c Discovery error: ${e.message}"
                    Log.e("MainActivity", "Device discovery error", e)
                }
            } finally {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnConnect.isEnabled = true
                }
            }
        }
    }

    /**
     * Sends GET /status and treats only a 200 with a recognised body as a device. It does blocking
     * network I/O without switching dispatcher, so callers run it on Dispatchers.IO, as discovery
     * and testAllDevices do. Failures to connect or time out return false, while a 200 whose body
     * cannot be read returns true.
     */
    private suspend fun testDeviceConnection(ip: String): Boolean {
        return try {
            val url = URL("http://$ip:$ESP32_PORT/status")
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            connection.connectTimeout = 3000
            connection.readTimeout = 2000

            // Request headers
            connection.setRequestProperty("User-Agent", "VibrotactileApp/2.0")
            // Asks the server to close after each reply, so every probe uses a fresh connection.
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("Cache-Control", "no-cache")

            // Reading responseCode is what sends the request and waits for the status line.
            val responseCode = connection.responseCode
            Log.d("MainActivity", "Testing $ip: Response code $responseCode")

            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                Log.d("MainActivity", "Device at $ip returned non-200 response: $responseCode")
                return false
            }

            try {
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                // The markers below are matched ignoring case, so a body of "status: ok" passes
                // through the STATUS: check.
                connection.disconnect()

                // Accept responses that mention ESP32-related content
                val isValidESP32 = response.contains("ESP32", ignoreCase = true) ||
                        response.contains("vibration", ignoreCase = true) ||
                        response.contains("VIB_OK", ignoreCase = true) ||
                        response.contains("STATUS:", ignoreCase = true)

                Log.d("MainActivity", "Device at $ip validation: $isValidESP32")
                isValidESP32
            } catch (e: Exception) {
                // A 200 response still counts when the body cannot be read
                connection.disconnect()
                Log.w("MainActivity", "Error reading response from $ip: ${e.message}")
                true
            }
        } catch (e: Exception) {
            Log.d("MainActivity", "Connection test failed for $ip: ${e.message}")
            // Covers malformed URLs, refused connections and timeouts alike.
            false
        }
    }

    // Connects only to the primary ESP32 address
    private fun quickConnectToPrimaryESP32() {
        // Runs on connectionScope, so the probe happens on IO. Unlike discovery it does not check
        // the SSID first, and it replaces connectedDevices with the single device only on success,
        // leaving the map untouched on failure.
        connectionScope.launch {
            try {
                val primaryIP = "$ESP32_BASE_IP.1"

                runOnUiThread {
                    txtStatus.text = "\ud83d\ude80 Quick connecting to ESP32..."
                    progressBar.visibility = View.VISIBLE
                    btnConnect.isEnabled = false
                }

                if (testDeviceConnection(primaryIP)) {
                    val device = ESP32Device(
                        id = "ESP32-1",
                        ip = primaryIP,
                        isConnected = true,
                        lastPing = System.currentTimeMillis(),
                        assignedFrequencyRange = getFrequencyRangeForDevice(0)
                    )

                    connectedDevices.clear()
                    connectedDevices[device.id] = device

                    runOnUiThread {
                        btnConnect.text = "Disconnect All (1)"
                        txtStatus.text = "\u2705 Connected to ESP32 at $primaryIP"
                        Toast.makeText(this@MainActivity, "Connected to ESP32!", Toast.LENGTH_SHORT).show()

                        // Quick test of the device
                        testAllDevices()
                    }
                } else {
                    runOnUiThread {
                        txtStatus.text = "\u274c ESP32 not found at $primaryIP"
                        Toast.makeText(this@MainActivity, "ESP32 not responding. Check connection.", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    txtStatus.text = "\u274c Connection error: ${e.message}"
                }
            } finally {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnConnect.isEnabled = true
                }
            }
        }
    }

    // Frequency band assigned to each device slot
    private fun getFrequencyRangeForDevice(deviceIndex: Int): IntRange {
        // Maps a discovery slot to a frequency band in Hz for findBestDeviceForNote. The ranges
        // are inclusive and share their edges, so 80 Hz fits both slot 0 and slot 1, and A4 at 440
        // Hz lands in slot 2.
        return when (deviceIndex) {
            0 -> 20..80       // Sub-bass devices
            1 -> 80..200      // Bass devices
            2 -> 200..500     // Low-mid devices
            3 -> 500..1000    // Mid devices
            4 -> 1000..2000   // Upper-mid devices
            5 -> 2000..4000   // High devices
            else -> 20..4000  // Fallback to full range
        }
    }

    /**
     * Only clears the local map; no message is sent to the boards. A running playback loop then
     * finds no device for the remaining patterns and sends nothing more.
     */
    private fun disconnectAllDevices() {
        connectedDevices.clear()
        btnConnect.text = "Connect to ESP32"
        txtStatus.text = "Disconnected from all devices"
        Toast.makeText(this, "Disconnected from all devices", Toast.LENGTH_SHORT).show()
    }

    /**
     * Probes every device in parallel with one async per device on IO, then updates the text on
     * the main thread. With several devices the wait is about that of the slowest single probe,
     * not the sum.
     */
    private fun testAllDevices() {
        scope.launch {
            try {
                txtStatus.text = "\ud83e\uddea Testing all devices..."
                // Iterates the map's values as they are when the probes start.
                val results = connectedDevices.values.map { device ->
                    async(Dispatchers.IO) {
                        testDeviceConnection(device.ip)
                    }
                }.awaitAll()

                val successCount = results.count { it }
                txtStatus.text = "\u2705 Test completed: $successCount/${connectedDevices.size} devices responded"

                if (successCount == connectedDevices.size) {
                    Toast.makeText(this@MainActivity, "All devices tested successfully!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "Warning: ${connectedDevices.size - successCount} devices didn't respond", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                txtStatus.text = "\u274c Test error: ${e.message}"
                Log.e("MainActivity", "Device test error", e)
            }
        }
    }

    /**
     * Copies the picked content into cacheDir under a name made unique by the current time, so the
     * player gets a real file path. It returns null only when an exception is thrown.
     */
    internal fun createTempMidiFile(uri: Uri): File? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val tempFile = File(cacheDir, "temp_midi_${System.currentTimeMillis()}.mid")

            inputStream?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            tempFile
        } catch (e: Exception) {
            Log.e("MainActivity", "Error creating temp MIDI file", e)
            null
        }
    }

    /**
     * Copies the file on IO and stores it in currentMidiFile before building the result, so a
     * later play uses the newly picked file. Errors are logged, passed to showMidiError and shown
     * in a dialog.
     */
    private fun processMidiFile(uri: Uri) {
        scope.launch {
            try {
                val tempFile = withContext(Dispatchers.IO) { createTempMidiFile(uri) }
                currentMidiFile = tempFile
                analyzeMidiStructure()

                // Use the pre-mapped song when the file name matches one
                val (result, isPreMapped) = withContext(Dispatchers.IO) { loadMidiProcessingResult(uri) }
                // Receives the result together with whether it came from a pre-mapped song.
                finishMidiProcessing(result, isPreMapped)
            } catch (e: Exception) {
                showMidiError(e)
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Processing Error")
                        .setMessage(e.localizedMessage)
                        .setPositiveButton("OK", null)
                        .show()
                }
                Log.e("MIDI", "Processing failed", e)
            }
        }
    }

    /**
     * Switches to the main thread itself, so coroutines running on IO can call it.
     */
    internal suspend fun updateProgressOnMain(progress: Int, message: String) {
        withContext(Dispatchers.Main) {
            progressBar.progress = progress
            txtStatus.text = message
        }
    }

    /**
     * Animates the bar one unit per step from its current value. Going from 20 to 70 over 1000 ms
     * gives 50 steps of 20 ms. When finalValue is not above the start, steps is 1 and the bar
     * jumps straight there.
     */
    internal suspend fun fakeProgress(finalValue: Int, durationMs: Long) {
        withContext(Dispatchers.Main) {
            // Start from the current progress, move smoothly to finalValue
            val startValue = progressBar.progress
            val steps = maxOf(1, finalValue - startValue)
            for (step in 1..steps) {
                // Integer math keeps each step on a whole value, and the last step lands exactly
                // on finalValue.
                progressBar.progress = startValue + (finalValue - startValue) * step / steps
                delay(durationMs / steps)
            }
        }
    }

    // Prepares the MIDI file for playback
    private fun prepareMidiPlayback(): Boolean {
        // Prepares a new player synchronously on the calling thread. Any exception, such as a bad
        // data source, is logged and turns into false, which startVibrationPlayback then uses to
        // skip starting the music.
        try {
            // Release any existing player
            mediaPlayer?.release()

            // Create new MediaPlayer and prepare it with the MIDI file
            val player = MediaPlayer().apply {
                setDataSource(currentMidiFile?.absolutePath)
                prepare()

                // Set up completion listener
                setOnCompletionListener {
                    // The isPlaying check keeps a manual stop's status text from being overwritten
                    // when the track later completes.
                    runOnUiThread {
                        if (this@MainActivity.isPlaying) {
                            stopVibrationPlayback()
                            txtStatus.text = "\u2705 Music playback completed!"
                        }
                    }
                }

                // Set up error listener
                setOnErrorListener { _, what, extra ->
                    Log.e("MediaPlayer", "Error: what=$what, extra=$extra")
                    // Returning false means the error is not treated as handled, so MediaPlayer
                    // then calls the completion listener, which stops the vibrations.
                    false
                }
            }
            mediaPlayer = player

            return true
        } catch (e: Exception) {
            Log.e("MainActivity", "Error preparing MIDI playback", e)
            return false
        }
    }

    /**
     * Walks the notes in time order; pedal marker notes switch the state (velocity 64 or more
     * means down) and are left out of the output. Notes sounding while the pedal is down get 1.5
     * times their duration, so 400 becomes 600.
     */
    internal fun applySustainPedal(notes: List<MidiNote>): List<MidiNote> {
        val sustainedNotes = mutableListOf<MidiNote>()
        var sustainPedalActive = false

        notes.sortedBy { it.timestamp }.forEach { note ->
            if (note.isSustainPedal) {
                sustainPedalActive = note.velocity >= 64
                return@forEach
            }

            if (sustainPedalActive) {
                sustainedNotes.add(note.copy(
                    duration = (note.duration * 1.5).toLong()
                ))
            } else {
                sustainedNotes.add(note)
            }
        }

        return sustainedNotes
    }

    /**
     * Breaks a pattern into pulses 300 ms apart, each 150 ms long, with intensity scaled by 1,
     * 0.85, 0.7 and so on before truncation. A duration of 1000 gives 3 pulses at +0, +300 and
     * +600 ms, and any duration under 300 gives an empty list.
     */
    internal fun splitLongNote(pattern: VibrationPattern): List<VibrationPattern> {
        val splits = mutableListOf<VibrationPattern>()
        val maxDuration = 300L
        val pulseCount = (pattern.duration / maxDuration).toInt()

        for (i in 0 until pulseCount) {
            splits.add(pattern.copy(
                intensity = (pattern.intensity * (1 - i * 0.15)).toInt(),
                duration = maxDuration / 2,
                timestamp = pattern.timestamp + (i * maxDuration)
            ))
        }
        return splits
    }

    /**
     * Duration is shown in whole seconds by integer division, so 45500 ms shows as 45s.
     */
    internal fun updateProcessingStats(result: MidiProcessingResult) {
        val stats = """
        Notes: ${result.notes.size}
        Vibrations: ${result.vibrationPatterns.size}
        Duration: ${result.totalDuration / 1000}s
        Percussion: ${result.notes.count { it.isPercussion }}
    """.trimIndent()

        Toast.makeText(this, stats, Toast.LENGTH_LONG).show()
    }

    /**
     * Content URIs are asked for their display name, file URIs give their last path segment, and
     * any other scheme or a missing column gives null.
     */
    internal fun getFileNameFromUri(uri: Uri): String? {
        var fileName: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1 && cursor.moveToFirst()) {
                    fileName = cursor.getString(nameIndex)
                }
            }
        } else if (uri.scheme == "file") {
            fileName = uri.lastPathSegment
        }
        return fileName
    }

    /**
     * Parses the file, then gathers notes track after track, so the list is grouped by track
     * rather than sorted by time. totalDuration is the latest note end, or 30000 when there are no
     * notes.
     */
    internal fun processMidiData(uri: Uri): MidiProcessingResult {
        val inputStream = contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open MIDI file")

        return inputStream.use { stream ->
            val midiData = MidiParser.parse(stream)
            val allNotes = mutableListOf<MidiNote>()

            midiData.tracks.forEach { track ->
                allNotes.addAll(processMidiTrack(track))
            }

            val vibrationPatterns = createVibrationPatterns(allNotes)
            val totalDuration = allNotes.maxOfOrNull { it.timestamp + it.duration } ?: 30000L
            val bpm = estimateBPM(allNotes)

            MidiProcessingResult(allNotes, vibrationPatterns, totalDuration, bpm)
        }
    }

    /**
     * Rebuilds notes with durations from one track's events, keyed by note number alone, so the
     * same pitch on two channels shares a slot. For example, with the pedal down at 0, note 60 on
     * at 10, off at 50 and the pedal up at 100, the note comes out with duration 90.
     */
    private fun processMidiTrack(track: MidiParser.Track): List<MidiNote> {
        val notes = mutableListOf<MidiNote>()
        val activeNotes = mutableMapOf<Int, MidiNote>()
        val sustainedNotes = mutableMapOf<Int, MidiNote>()
        var currentTime = 0L
        var isSustainPedalOn = false

        // Time is the running sum of delta times, so every timestamp is relative to the start of
        // the track.
        track.events.forEach { event ->
            currentTime += event.deltaTime

            when (event.type) {
                MidiParser.EventType.NOTE_ON -> {
                    val note = MidiNote(
                        note = event.data1,
                        velocity = event.data2,
                        channel = event.channel,
                        timestamp = currentTime,
                        isPercussion = event.channel == 9,
                        instrument = event.channel
                    )

                    // A note-on with velocity 0 is the standard shorthand for note-off.
                    if (event.data2 > 0) {
                        activeNotes[event.data1] = note
                        // A repeated strike closes the earlier note of the same pitch at this
                        // moment before the new one replaces it.
                        sustainedNotes[event.data1]?.let { sustained ->
                            notes.add(sustained.copy(duration = currentTime - sustained.timestamp))
                        }
                        sustainedNotes[event.data1] = note
                    } else {
                        // Note on with zero velocity acts as note off
                        handleNoteOff(event.data1, currentTime, activeNotes, sustainedNotes, notes, isSustainPedalOn)
                    }
                }

                MidiParser.EventType.NOTE_OFF -> {
                    handleNoteOff(event.data1, currentTime, activeNotes, sustainedNotes, notes, isSustainPedalOn)
                }

                MidiParser.EventType.CONTROL_CHANGE -> {
                    // Controller 64 is the sustain pedal; values of 64 or more count as down.
                    if (event.data1 == 64) { // Sustain pedal
                        val wasSustainOn = isSustainPedalOn
                        isSustainPedalOn = event.data2 >= 64

                        // Only the change from down to up releases notes, and notes still held by
                        // a key are left for their own note-off.
                        if (wasSustainOn && !isSustainPedalOn) {
                            // Release all sustained notes
                            sustainedNotes.forEach { (noteNumber, note) ->
                                if (!activeNotes.containsKey(noteNumber)) {
                                    notes.add(note.copy(duration = currentTime - note.timestamp))
                                }
                            }
                            sustainedNotes.clear()
                        }
                    }
                }

                MidiParser.EventType.TEMPO -> {
                    // Tempo changes are ignored
                }

                else -> {
                    Log.w("MidiProcessor", "Unhandled MIDI event type: ${event.type}")
                }
            }
        }

        // Handle remaining active notes
        activeNotes.values.forEach { note ->
            notes.add(note.copy(duration = maxOf(100, currentTime - note.timestamp)))
        }

        // Notes still open at the end are closed at the last event time, with at least 100 of
        // duration. Sustained entries whose pitch is still active are skipped, because the loop
        // above already emitted that same note.
        sustainedNotes.values.forEach { note ->
            if (!activeNotes.containsKey(note.note)) {
                notes.add(note.copy(duration = maxOf(100, currentTime - note.timestamp)))
            }
        }

        return notes
    }

    /**
     * A note-off with no active note of that pitch does nothing. With the pedal down the note
     * moves to sustainedNotes to be closed when the pedal lifts; otherwise it is emitted now and
     * any sustained copy is dropped.
     */
    private fun handleNoteOff(
        noteNumber: Int,
        currentTime: Long,
        activeNotes: MutableMap<Int, MidiNote>,
        sustainedNotes: MutableMap<Int, MidiNote>,
        notes: MutableList<MidiNote>,
        isSustainPedalOn: Boolean
    ) {
        activeNotes[noteNumber]?.let { note ->
            if (isSustainPedalOn) {
                sustainedNotes[noteNumber] = note
            } else {
                notes.add(note.copy(duration = currentTime - note.timestamp))
                sustainedNotes.remove(noteNumber)
            }
            activeNotes.remove(noteNumber)
        }
    }

    /**
     * Assigns each note, in input order, to a device and records when that device becomes free,
     * then sorts the patterns by start time. Notes are dropped when no device is connected. A note
     * at 1000 with a vibration of 250 marks its device busy until 1250.
     */
    internal fun createVibrationPatterns(notes: List<MidiNote>): List<VibrationPattern> {
        val patterns = mutableListOf<VibrationPattern>()
        val deviceUsageMap = mutableMapOf<String, Long>()

        notes.forEach { note ->
            val appropriateDevice = findBestDeviceForNote(note, deviceUsageMap)
            appropriateDevice?.let { device ->
                val intensity = calculateIntensity(note)
                val duration = calculateVibrationDuration(note)

                patterns.add(VibrationPattern(
                    deviceId = device.id,
                    intensity = intensity,
                    duration = duration,
                    timestamp = note.timestamp,
                    isPercussion = note.isPercussion
                ))

                deviceUsageMap[device.id] = note.timestamp + duration
            }
        }

        return patterns.sortedBy { it.timestamp }
    }

    /**
     * Pitch is converted with equal temperament from A4 = 440 Hz: note 69 gives 440, note 45 gives
     * 110, note 21 gives 27.5, which truncates to 27. With no matching band, the first device in
     * the map's iteration order is used. With several matches, the device whose busy time runs
     * past the note the least wins, and idle devices score 0.
     */
    private fun findBestDeviceForNote(note: MidiNote, deviceUsage: Map<String, Long>): ESP32Device? {
        val noteFrequency = 440.0 * 2.0.pow((note.note - 69) / 12.0)
        val targetTime = note.timestamp

        val frequencyCompatibleDevices = connectedDevices.values.filter { device ->
            noteFrequency.toInt() in device.assignedFrequencyRange
        }

        return when {
            frequencyCompatibleDevices.isEmpty() -> connectedDevices.values.firstOrNull()
            frequencyCompatibleDevices.size == 1 -> frequencyCompatibleDevices.first()
            else -> frequencyCompatibleDevices.minByOrNull { device ->
                val lastUsed = deviceUsage[device.id] ?: 0L
                // Time already free counts as 0, so ties go to the first device in iteration
                // order.
                maxOf(0L, lastUsed - targetTime)
            }
        }
    }

    /**
     * Percussion takes a fixed level per drum note, and other notes take their velocity clamped to
     * 30..100. A boost is then added with the low-pitch check first, so a short low note gets +15,
     * not +25. A snare (38) gives 85 + 15 = 100, and note 60 at velocity 50 lasting 500 stays 50.
     */
    private fun calculateIntensity(note: MidiNote): Int {
        val baseIntensity = when {
            note.isPercussion -> when (note.note) {
                35, 36 -> 95
                38, 40 -> 85
                42, 44, 46 -> 70
                49, 51, 57, 59 -> 80
                else -> minOf(100, note.velocity + 15)
            }
            note.velocity > 100 -> 100
            note.velocity < 20 -> 30
            else -> note.velocity
        }

        val frequencyBoost = when {
            note.note < 40 -> 15
            note.note > 80 -> 8
            note.duration < 200 -> 10
            else -> 0
        }

        return minOf(100, baseIntensity + frequencyBoost)
    }

    /**
     * Percussion uses a quarter of the note length clamped to 50..300, so 800 gives 200 and 100
     * gives 50. Other notes are clamped to 100..2000.
     */
    private fun calculateVibrationDuration(note: MidiNote): Long {
        return when {
            note.isPercussion -> minOf(300L, maxOf(50L, note.duration / 4))
            note.duration < 100 -> 100L
            note.duration > 2000 -> 2000L
            else -> note.duration
        }
    }

    /**
     * Averages the first 49 gaps between consecutive notes in list order and converts them to
     * beats per minute. An average gap of 500 gives 120, and 250 would give 240, which is clamped
     * to 200. Fewer than 10 notes, or a non-positive average, gives 120.
     */
    private fun estimateBPM(notes: List<MidiNote>): Int {
        if (notes.size < 10) return 120

        val intervals = mutableListOf<Long>()
        for (i in 1 until minOf(notes.size, 50)) {
            intervals.add(notes[i].timestamp - notes[i-1].timestamp)
        }

        val averageInterval = intervals.average()
        return if (averageInterval > 0) {
            (60000 / averageInterval).toInt().coerceIn(60, 200)
        } else {
            120
        }
    }

    private fun startVibrationPlayback(midiData: MidiProcessingResult) {
        if (isPlaying || connectedDevices.isEmpty()) return

        // Prepare MIDI playback
        val midiPrepared = currentMidiFile?.let { prepareMidiPlayback() } ?: false

        // Set before launching, so a second tap while the job starts takes the stop branch.
        isPlaying = true
        btnPlay.text = "Stop Music"

        playbackJob = scope.launch {
            try {
                txtStatus.text = "\ud83c\udfb5 Playing vibrotactile music with MIDI..."

                // Start MIDI playback on main thread
                if (midiPrepared) {
                    withContext(Dispatchers.Main) {
                        mediaPlayer?.start()
                    }
                }

                // Captured after the player starts, so vibration times are measured from the start
                // of the music.
                val playbackStartTime = System.currentTimeMillis()

                // Start vibration patterns
                for ((index, pattern) in midiData.vibrationPatterns.withIndex()) {
                    if (!isPlaying) break

                    // Each pattern fires LATENCY_COMPENSATION_MS early: a pattern at 2000 goes out
                    // about 1950 ms after the start.
                    val targetTime = playbackStartTime + pattern.timestamp - LATENCY_COMPENSATION_MS
                    val currentTime = System.currentTimeMillis()
                    val delay = targetTime - currentTime

                    // Patterns already late are sent at once, with no sleep.
                    if (delay > 0) {
                        kotlinx.coroutines.delay(delay)
                    }

                    // Looked up per pattern, so devices removed by a disconnect are skipped.
                    val device = connectedDevices[pattern.deviceId]
                    device?.let {
                        // Each request is a child of playbackJob on IO, so a slow device does not
                        // hold up the timing loop, and cancelling the job cancels any request
                        // still pending.
                        async(Dispatchers.IO) {
                            sendVibrationCommand(it.ip, pattern.intensity, pattern.duration.toInt())
                        }
                    }

                    // Progress is based on pattern count, not time: the 3rd of 12 patterns gives
                    // 25.
                    val progress = ((index + 1) * 100) / midiData.vibrationPatterns.size
                    withContext(Dispatchers.Main) {
                        progressBar.progress = progress
                    }
                }

                // Keeps the job open 500 ms after the last pattern is sent.
                kotlinx.coroutines.delay(500)

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    txtStatus.text = "\u274c Playback error: ${e.message}"
                    Toast.makeText(this@MainActivity, "Playback error occurred", Toast.LENGTH_SHORT).show()
                    Log.e("MainActivity", "Playback error", e)
                }
            }
        }
    }

    /**
     * The flag is cleared first, so the loop stops at its next check even before cancellation
     * reaches it. The player is stopped but not released; prepareMidiPlayback replaces it on the
     * next play.
     */
    private fun stopVibrationPlayback() {
        isPlaying = false
        playbackJob?.cancel()

        // Stop MIDI player
        val player = mediaPlayer
        if (player != null && player.isPlaying) {
            player.stop()
        }

        btnPlay.text = "Play Music"
        txtStatus.text = "\u23f9\ufe0f Playback stopped"
        progressBar.progress = 0
    }

    /**
     * Sends GET /vibrate with intensity and duration as query values and returns true only on 200,
     * without reading the body. It blocks, so it must run on an IO dispatcher. Only IOException is
     * caught; timeouts are IOExceptions and return false.
     */
    internal suspend fun sendVibrationCommand(ip: String, intensity: Int, duration: Int): Boolean {
        return try {
            val url = URL("http://$ip:$ESP32_PORT/vibrate?intensity=$intensity&duration=$duration")
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            connection.connectTimeout = 1000
            connection.readTimeout = 1000
            connection.setRequestProperty("User-Agent", "VibrotactileApp/2.0")
            connection.setRequestProperty("Connection", "close")

            // Reading responseCode sends the request; disconnecting right after drops any body.
            val responseCode = connection.responseCode
            connection.disconnect()
            responseCode == HttpURLConnection.HTTP_OK
        } catch (e: IOException) {
            Log.w("MainActivity", "Vibration command failed for $ip: ${e.message}")
            false
        }
    }

    /**
     * Currently refreshes only the WiFi status text.
     */
    private fun updateUI() {
        updateWifiStatus()
    }

    /**
     * Refreshing here picks up a network change made in the system settings while the activity was
     * in the background.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Cancelling both scopes stops discovery and playback, including their IO children. Then the
     * shared player is released and the current temp copy is deleted.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        connectionScope.cancel()
        playbackJob?.cancel()

        mediaPlayer?.release()
        mediaPlayer = null

        currentMidiFile?.delete()
    }
}
