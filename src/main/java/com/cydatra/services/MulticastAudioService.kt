/*
 * Runs two-way audio between the device's microphone and speaker and a native multicast layer
 * reached through external functions. initialize sets up the native side and picks an input: a
 * direct USB/UAC source on television devices when one is present, otherwise an AudioRecord built
 * from an ordered list of source, device and rate candidates. It also builds a low-latency
 * AudioTrack. start then runs a capture loop and a playback loop, each on its own thread, or feeds
 * UAC callbacks into the native sender; captured audio is cut into 10 ms mono 16-bit frames and
 * resampled to 48 kHz before sending, and received frames go straight to the track. shutdown
 * releases everything and restores the saved audio mode, and a later initialize rebuilds the scope
 * and threads.
 */
package com.cydatra.services

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Used in the order initialize, start, stop, shutdown; its mutable state is shared between the
 * caller's thread, the two loop threads and the UAC callback.
 */
class MulticastAudioService(private val context: Context) {
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Shared run flag: both loops check it on each pass, the UAC callback checks it before
     * buffering, and start and stop set it.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Recreated by initialize once shutdown has cancelled it; SupervisorJob keeps a failure in one
     * loop from cancelling the other.
     */
    private var scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var captureDispatcher = audioDispatcher("tt-audio-capture")
    private var playbackDispatcher = audioDispatcher("tt-audio-playback")
    /**
     * Stays null while direct UAC input is in use, since no capture loop runs then.
     */
    private var captureJob: Job? = null
    private var playbackJob: Job? = null
    private var audioManager: AudioManager? = null
    /**
     * Audio mode and speakerphone state found before this class first changed them;
     * restoreAudioRouting writes them back and clears them.
     */
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneState: Boolean? = null
    private var directUacSource: DirectUacAudioSource? = null
    /**
     * Decided in initialize; it selects which input path start, stop and shutdown drive.
     */
    private var useDirectUacInput: Boolean = false
    private var inputCandidates: List<AudioInputCandidate> = emptyList()
    /**
     * Index into inputCandidates of the candidate behind audioRecord; switching wraps around from
     * here.
     */
    private var activeInputCandidateIndex: Int = 0
    /**
     * Together with captureSilenceReports, this counter triggers candidate switching in
     * captureLoop; both reset when a switch succeeds.
     */
    private var captureReadFailures: Int = 0
    private var captureSilenceReports: Int = 0
    /**
     * Size and rate of one 10 ms read from the current input, e.g. 320 bytes at 16 kHz;
     * captureLoop rereads them on each pass, so a switch takes effect on the next read.
     */
    private var activeInputFrameBytes: Int = FRAME_SIZE_BYTES
    private var activeInputSampleRate: Int = NETWORK_SAMPLE_RATE
    /**
     * Guards directUacFrame and directUacFrameBytes, which collect UAC chunks into whole network
     * frames.
     */
    private val directUacFrameLock = Any()
    private val directUacFrame = ByteArray(FRAME_SIZE_BYTES)
    private var directUacFrameBytes: Int = 0
    /**
     * Counts sent UAC frames for the once-per-100 level log.
     */
    private var directUacFrameCount: Long = 0

    /**
     * The setter applies mode and speakerphone right away, but the preferred device only once the
     * AudioTrack exists; initialize applies it again after building the track.
     */
    var outputRoute: AudioOutputRoute = AudioOutputRoute.SPEAKER
        set(value) {
            field = value
            configureAudioOutput(value)
            applyPreferredOutputDevice()
        }

    /**
     * Clamped into 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0, then pushed to the track if
     * there is one.
     */
    var outputVolume: Float = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
            applyOutputVolume()
        }

    // Native methods
    private external fun nativeInitialize(
        multicastGroup: String, port: Int,
        ingestHost: String, ingestPort: Int,
        ssrc: Long, transport: String
    ): Boolean
    private external fun nativeSendAudioFrame(data: ByteArray)
    private external fun nativeGetAudioFrame(buffer: ByteArray): Int
    private external fun nativeGetActiveSourceCount(): Int
    private external fun nativeGetReceivedPacketCount(): Int
    private external fun nativeSetTransmitEnabled(enabled: Boolean)
    private external fun nativeShutdown()

    /**
     * Returns false at the first step that fails, in the order native setup, input, output.
     */
    fun initialize(
        multicastGroup: String, port: Int,
        ingestHost: String, ingestPort: Int,
        ssrc: Long,
        transport: String = "backend-rtp-multicast"
    ): Boolean {
        val ssrcHex = ssrc.toString(16)
        Log.i(TAG, "Initializing: rx=$multicastGroup:$port tx=$ingestHost:$ingestPort transport=$transport ssrc=0x$ssrcHex")
        // Routing is applied first; on the first call it also records the mode and speakerphone
        // state that shutdown restores.
        configureAudioOutput(outputRoute)
        // A previous shutdown cancels the scope and closes the dispatchers, so fresh ones are
        // needed before the loops can be launched again.
        if (!scope.isActive) {
            scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            captureDispatcher = audioDispatcher("tt-audio-capture")
            playbackDispatcher = audioDispatcher("tt-audio-playback")
        }

        if (!nativeInitialize(multicastGroup, port, ingestHost, ingestPort, ssrc, transport)) {
            SentryLogcatAdapter.e(TAG, "Native init failed")
            return false
        }

        // Set up audio input: a direct USB/UAC microphone on TV devices when one is
        // available, otherwise an AudioRecord built from the input candidates.
        directUacSource = DirectUacAudioSource(context)
        // Direct UAC is only tried in television UI mode and only when the source reports an
        // available device; otherwise that source is closed and dropped.
        useDirectUacInput = shouldProbeInputRoutes() && directUacSource?.availableDevice() != null
        if (useDirectUacInput) {
            audioRecord = null
            // The UAC path does no resampling, so rate and frame size are pinned to the network
            // values.
            activeInputSampleRate = NETWORK_SAMPLE_RATE
            activeInputFrameBytes = FRAME_SIZE_BYTES
            Log.i(TAG, "Direct USB/UAC microphone selected; Android AudioRecord bypassed")
        } else {
            directUacSource?.close()
            directUacSource = null
            // Only the first candidate is tried here; later candidates are reached only from the
            // capture loop on television devices.
            inputCandidates = buildInputCandidates()
            activeInputCandidateIndex = 0
            val initialCandidate = inputCandidates.firstOrNull()
            audioRecord = createAudioRecord(initialCandidate)

            // createAudioRecord returns null for a record that did not initialize, and a null
            // record fails this test too.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                SentryLogcatAdapter.e(TAG, "AudioRecord init failed")
                return false
            }
            applyActiveInputCandidate(initialCandidate)
        }

        // Set up AudioTrack for playback at network rate.
        val minBufferSize = AudioTrack.getMinBufferSize(
            NETWORK_SAMPLE_RATE, CHANNEL_CONFIG_OUT, AUDIO_FORMAT
        )

        // The buffer is at least four network frames, 3840 bytes or 40 ms at 48 kHz mono 16-bit,
        // or the platform minimum if that is larger.
        val audioTrackBuilder = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(NETWORK_SAMPLE_RATE)
                    .setChannelMask(CHANNEL_CONFIG_OUT)
                    .setEncoding(AUDIO_FORMAT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBufferSize, FRAME_SIZE_BYTES * 4))

        // Low-latency mode is requested only on API 26 and above, where the builder supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioTrackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }

        audioTrack = audioTrackBuilder.build()

        if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
            SentryLogcatAdapter.e(TAG, "AudioTrack init failed")
            return false
        }
        // Volume and preferred device are set here because their setters skip the track while
        // audioTrack is still null.
        applyOutputVolume()
        applyPreferredOutputDevice()

        Log.i(TAG, "Initialized successfully")
        return true
    }

    /**
     * Must follow a successful initialize; without it the nullable input and track turn most steps
     * into no-ops.
     */
    fun start() {
        if (isRunning.get()) {
            SentryLogcatAdapter.w(TAG, "Already running")
            return
        }

        // Set before anything starts, so the loops and the UAC callback see it on their first
        // check.
        isRunning.set(true)

        if (useDirectUacInput) {
            // Resets the UAC accumulator so a partial frame from a previous run is not sent.
            directUacFrameBytes = 0
            directUacFrameCount = 0
            // A failed UAC start is only logged; playback below still starts.
            if (directUacSource?.start(
                    { pcm -> handleDirectUacPcm(pcm) },
                    { status -> Log.i(TAG, "UAC: $status") }
                ) != true
            ) {
                SentryLogcatAdapter.e(TAG, "Direct USB/UAC microphone could not be started")
            }
        } else {
            // Recording is started first, so the loop's first read runs against an active record.
            audioRecord?.startRecording()
            logRoutedInputDevice()
            captureJob = scope.launch(captureDispatcher) {
                captureLoop()
            }
        }

        // Playback runs in both input modes.
        audioTrack?.play()
        playbackJob = scope.launch(playbackDispatcher) {
            playbackLoop()
        }

        Log.i(TAG, "Started")
    }

    fun stop() {
        if (!isRunning.get()) return

        // Clearing the flag first ends the loops after their current pass; stopping the devices
        // below ends a read or write still in progress.
        isRunning.set(false)
        captureJob?.cancel()
        playbackJob?.cancel()

        // Whichever input path initialize chose is stopped; the track stops in both cases.
        if (useDirectUacInput) {
            directUacSource?.stop()
        } else {
            audioRecord?.stop()
        }
        audioTrack?.stop()

        Log.i(TAG, "Stopped")
    }

    fun shutdown() {
        // Stopping comes first, and the loops are waited for, so no loop is still reading from or
        // writing to a device when it is released.
        stop()
        // runBlocking blocks the calling thread until both loops have left their while loops.
        runBlocking { captureJob?.join(); playbackJob?.join() }
        audioRecord?.release()
        audioRecord = null
        directUacSource?.close()
        directUacSource = null
        useDirectUacInput = false
        audioTrack?.release()
        audioTrack = null
        restoreAudioRouting()
        nativeShutdown()
        // Cancelling the scope and closing the executors ends their threads; initialize checks
        // scope.isActive to rebuild both before any reuse.
        scope.cancel()
        captureDispatcher.close()
        playbackDispatcher.close()
        Log.i(TAG, "Shutdown complete")
    }

    /**
     * This only forwards to the native layer; the capture paths keep calling nativeSendAudioFrame
     * whatever the flag is.
     */
    fun setTransmitEnabled(enabled: Boolean) {
        nativeSetTransmitEnabled(enabled)
        Log.i(TAG, "Transmit ${if (enabled) "enabled" else "disabled"}")
    }

    fun getActiveSourceCount(): Int = nativeGetActiveSourceCount()
    fun getReceivedPacketCount(): Int = nativeGetReceivedPacketCount()

    /**
     * Speaker is always offered, even when no speaker device is listed; earpiece and Bluetooth
     * appear only when a matching output device is present.
     */
    fun getAvailableOutputRoutes(): List<AudioOutputRoute> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return listOf(AudioOutputRoute.SPEAKER)
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        val routes = mutableListOf<AudioOutputRoute>()

        routes.add(AudioOutputRoute.SPEAKER)
        if (devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) {
            routes.add(AudioOutputRoute.EARPIECE)
        }
        if (devices.any { it.isBluetoothOutput() }) {
            routes.add(AudioOutputRoute.BLUETOOTH)
        }

        return routes.distinct()
    }

    /** One high-priority thread for a capture or playback loop; shutdown closes it. */
    private fun audioDispatcher(name: String) = Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply { priority = Thread.MAX_PRIORITY }
    }.asCoroutineDispatcher()

    /**
     * The original mode and speakerphone flag are captured only while no AudioManager is cached,
     * so repeated route changes keep the first snapshot until restoreAudioRouting clears it.
     */
    private fun configureAudioOutput(route: AudioOutputRoute) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return

        if (this.audioManager == null) {
            this.audioManager = audioManager
            previousAudioMode = audioManager.mode
            previousSpeakerphoneState = audioManager.isSpeakerphoneOn
        }

        // Television devices use communication mode, matching the input probing used there; other
        // devices stay in normal mode.
        audioManager.mode = if (shouldProbeInputRoutes()) {
            AudioManager.MODE_IN_COMMUNICATION
        } else {
            AudioManager.MODE_NORMAL
        }
        audioManager.isSpeakerphoneOn = route == AudioOutputRoute.SPEAKER
        Log.i(TAG, "Audio output route set: ${route.label}; mode=${audioManager.mode}")
    }

    /**
     * Bluetooth maps to no single type, so the first output that passes isBluetoothOutput is
     * chosen; when nothing matches, setPreferredDevice(null) clears any preference and the system
     * routes by default.
     */
    private fun applyPreferredOutputDevice() {
        val audioTrack = audioTrack ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return
        val targetType = when (outputRoute) {
            AudioOutputRoute.SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            AudioOutputRoute.EARPIECE -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            AudioOutputRoute.BLUETOOTH -> null
        }
        val device = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { info ->
            if (targetType != null) {
                info.type == targetType
            } else {
                info.isBluetoothOutput()
            }
        }

        audioTrack.setPreferredDevice(device)
        Log.i(TAG, "Preferred output device: ${device?.productName ?: "system default"}")
    }

    /**
     * The buffer holds at least four frames at this candidate's rate, e.g. 1280 bytes at 16 kHz,
     * or the platform minimum if larger. A record that fails to initialize is released and null is
     * returned, so callers never get an uninitialized record.
     */
    private fun createAudioRecord(candidate: AudioInputCandidate?): AudioRecord? {
        val inputSampleRate = candidate?.sampleRate ?: NETWORK_SAMPLE_RATE
        val frameBytes = frameSizeBytes(inputSampleRate)
        val minBufferSize = AudioRecord.getMinBufferSize(
            inputSampleRate,
            CHANNEL_CONFIG_IN,
            AUDIO_FORMAT
        )
        // A null candidate means the voice-communication source at 48 kHz.
        val audioSource = candidate?.source ?: MediaRecorder.AudioSource.VOICE_COMMUNICATION
        val record = AudioRecord(
            audioSource,
            inputSampleRate,
            CHANNEL_CONFIG_IN,
            AUDIO_FORMAT,
            maxOf(minBufferSize, frameBytes * 4)
        )

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            val label = candidate?.label ?: sourceLabel(audioSource)
            SentryLogcatAdapter.e(TAG, "AudioRecord init failed for $label")
            record.release()
            return null
        }
        applyPreferredInputDevice(record, candidate)

        val label = candidate?.label ?: sourceLabel(audioSource)
        Log.i(
            TAG,
            "Audio input candidate active: $label sampleRate=$inputSampleRate " +
                "frameBytes=$frameBytes buffer=${maxOf(minBufferSize, frameBytes * 4)}"
        )
        return record
    }

    /**
     * A device is preferred only when both its type and address match a current input; candidates
     * without a device, or whose device has gone, use system routing.
     */
    private fun applyPreferredInputDevice(record: AudioRecord, candidate: AudioInputCandidate?) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        val targetType = candidate?.deviceType
        val targetAddress = candidate?.deviceAddress
        val device = if (targetType != null) {
            inputs.firstOrNull { info ->
                info.type == targetType && info.address == targetAddress
            }
        } else {
            null
        }
        // Built only for the log lines below.
        val inputSummary = inputs.joinToString { info ->
            "${info.productName ?: "unnamed"}(type=${info.type},addr=${info.address})"
        }.ifBlank { "none" }

        if (device == null) {
            val label = candidate?.label ?: "default"
            Log.i(TAG, "Using system default input for $label; inputs=$inputSummary")
            return
        }

        val accepted = record.setPreferredDevice(device)
        Log.i(
            TAG,
            "Preferred input device: ${device.productName ?: "unnamed"} " +
                "type=${device.type} addr=${device.address} accepted=$accepted inputs=$inputSummary"
        )
    }

    /**
     * Order sets switching priority. In television mode: three device-less sources at 16 kHz, then
     * USB and built-in entries, then more device-less sources and other inputs; otherwise: voice
     * communication plus USB and built-in entries. Dedup keeps the first entry per source, type
     * and address, so the trailing television-mode DEFAULT entry matches the first one and is
     * dropped.
     */
    private fun buildInputCandidates(): List<AudioInputCandidate> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val inputs = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS)?.toList().orEmpty()
        val probeInputRoutes = shouldProbeInputRoutes()
        val candidates = mutableListOf<AudioInputCandidate>()
        val usbInputs = inputs.filter { it.isUsbInput() }
        val builtInInputs = inputs.filter { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        // otherInputs excludes anything counted as USB or built-in mic and is used only in
        // television mode.
        val otherInputs = inputs.filter { info ->
            !info.isUsbInput() && info.type != AudioDeviceInfo.TYPE_BUILTIN_MIC
        }

        if (probeInputRoutes) {
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.DEFAULT,
                null,
                "System default audio source",
                sampleRate = 16000
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.MIC,
                null,
                "System default mic",
                sampleRate = 16000
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                null,
                "Voice communication default",
                sampleRate = 16000
            )
        } else {
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                null,
                "Voice communication default"
            )
        }

        // Each USB input adds three source variants; dedup later drops repeats with the same
        // source, type and address.
        usbInputs.forEach { info ->
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                info,
                "USB voice (${describeDevice(info)})"
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.MIC,
                info,
                "USB mic (${describeDevice(info)})"
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.DEFAULT,
                info,
                "USB default (${describeDevice(info)})"
            )
        }

        builtInInputs.forEach { info ->
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                info,
                "Built-in voice (${describeDevice(info)})"
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.MIC,
                info,
                "Built-in mic (${describeDevice(info)})"
            )
        }

        if (probeInputRoutes) {
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                null,
                "Voice recognition default"
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.CAMCORDER,
                null,
                "Camcorder default"
            )
            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.UNPROCESSED,
                null,
                "Unprocessed default"
            )

            otherInputs.forEach { info ->
                addInputCandidate(
                    probeInputRoutes, candidates,
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    info,
                    "TV/system voice (${describeDevice(info)})"
                )
                addInputCandidate(
                    probeInputRoutes, candidates,
                    MediaRecorder.AudioSource.MIC,
                    info,
                    "TV/system mic (${describeDevice(info)})"
                )
            }

            addInputCandidate(
                probeInputRoutes, candidates,
                MediaRecorder.AudioSource.DEFAULT,
                null,
                "Audio source default"
            )
        }

        val deduped = candidates.distinctBy { "${it.source}:${it.deviceType ?: -1}:${it.deviceAddress.orEmpty()}" }
        val probeLabel = if (probeInputRoutes) "TV probe enabled" else "standard"
        Log.i(
            TAG,
            "Audio input candidates ($probeLabel): " +
                deduped.joinToString { it.label }
        )
        return deduped.ifEmpty {
            listOf(
                AudioInputCandidate(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    null,
                    null,
                    NETWORK_SAMPLE_RATE,
                    "Voice communication default @${NETWORK_SAMPLE_RATE}Hz"
                )
            )
        }
    }

    private fun addInputCandidate(
        probeInputRoutes: Boolean,
        candidates: MutableList<AudioInputCandidate>,
        source: Int,
        device: AudioDeviceInfo?,
        label: String,
        sampleRate: Int? = null
    ) {
        // Rate precedence: explicit argument, then the device's preferred rate, then 16 kHz for
        // non-DEFAULT sources in television mode, else 48 kHz. E.g. the device-less CAMCORDER
        // entry in television mode gets 16000, and device-less VOICE_COMMUNICATION outside it gets
        // 48000.
        val candidateSampleRate = sampleRate
            ?: device.chooseInputSampleRate()
            ?: if (probeInputRoutes && source != MediaRecorder.AudioSource.DEFAULT) {
                TV_FALLBACK_INPUT_SAMPLE_RATE
            } else {
                NETWORK_SAMPLE_RATE
            }
        // The rate is appended to the label so log lines show which rate each entry will use.
        candidates.add(
            AudioInputCandidate(
                source = source,
                deviceType = device?.type,
                deviceAddress = device?.address,
                sampleRate = candidateSampleRate,
                label = "$label @${candidateSampleRate}Hz"
            )
        )
    }

    /**
     * Television UI mode gates direct UAC input, communication audio mode, the extended candidate
     * list and candidate switching; a missing UiModeManager counts as not television.
     */
    private fun shouldProbeInputRoutes(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            ?: return false
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Tries each other candidate once, starting after the active one and wrapping; with 4
     * candidates and index 2 it tries 3, 0, then 1. The old record is kept until a new one
     * initializes, so a failed search leaves capture on the current input. It is only called from
     * captureLoop, on the thread that reads audioRecord.
     */
    private fun switchToNextInputCandidate(reason: String): Boolean {
        if (!shouldProbeInputRoutes() || inputCandidates.size <= 1) return false

        val startIndex = activeInputCandidateIndex
        var offset = 1
        while (offset < inputCandidates.size) {
            val nextIndex = (startIndex + offset) % inputCandidates.size
            val candidate = inputCandidates[nextIndex]
            val nextRecord = createAudioRecord(candidate)
            if (nextRecord != null && nextRecord.state == AudioRecord.STATE_INITIALIZED) {
                // runCatching covers stop() on a record that may not be recording.
                runCatching { audioRecord?.stop() }
                audioRecord?.release()
                audioRecord = nextRecord
                activeInputCandidateIndex = nextIndex
                applyActiveInputCandidate(candidate)
                // Reset so the new input gets a fresh run of 3 silent reports or 100 failed reads
                // before another switch.
                captureSilenceReports = 0
                captureReadFailures = 0

                // Recording starts only while the service runs; otherwise start() begins it later.
                if (isRunning.get()) {
                    nextRecord.startRecording()
                    logRoutedInputDevice()
                }
                SentryLogcatAdapter.w(TAG, "Switched audio input to ${candidate.label}; reason=$reason")
                return true
            }
            nextRecord?.release()
            offset++
        }

        SentryLogcatAdapter.e(TAG, "No alternate audio input candidate initialized; reason=$reason")
        return false
    }

    /**
     * Sets the rate and frame size captureLoop reads on each pass; e.g. 44100 Hz gives 882 bytes.
     */
    private fun applyActiveInputCandidate(candidate: AudioInputCandidate?) {
        val candidateSampleRate = candidate?.sampleRate ?: NETWORK_SAMPLE_RATE
        activeInputSampleRate = candidateSampleRate
        activeInputFrameBytes = frameSizeBytes(candidateSampleRate)
    }

    private fun logRoutedInputDevice() {
        Log.i(TAG, "Routed input device: ${describeDevice(audioRecord?.routedDevice)}")
    }

    private fun applyOutputVolume() {
        audioTrack?.setVolume(outputVolume)
        Log.i(TAG, "Output volume set: $outputVolume")
    }

    private fun restoreAudioRouting() {
        val audioManager = audioManager ?: return
        previousAudioMode?.let { audioManager.mode = it }
        previousSpeakerphoneState?.let { audioManager.isSpeakerphoneOn = it }
        // Clearing the cache makes a later configureAudioOutput take a new snapshot.
        this.audioManager = null
        previousAudioMode = null
        previousSpeakerphoneState = null
        Log.i(TAG, "Audio routing restored")
    }

    // Coroutine: capture mic → send to the native transmit path
    private suspend fun captureLoop() {
        // inputFrame is reallocated whenever a switch changes the frame size; networkFrame is
        // always 960 bytes, or 480 samples.
        var inputFrame = ByteArray(activeInputFrameBytes)
        val networkFrame = ByteArray(FRAME_SIZE_BYTES)
        var frameCount = 0

        while (isRunning.get()) {
            val frameBytes = activeInputFrameBytes
            if (inputFrame.size != frameBytes) {
                inputFrame = ByteArray(frameBytes)
            }

            // A null record reads as 0 and takes the failure path.
            val bytesRead = audioRecord?.read(inputFrame, 0, frameBytes, AudioRecord.READ_BLOCKING) ?: 0
            if (bytesRead > 0) {
                // A short read is zero-padded, so resampling always sees a full frame of the
                // expected length.
                if (bytesRead < inputFrame.size) {
                    inputFrame.fill(0, bytesRead, inputFrame.size)
                }
                prepareNetworkFrame(
                    input = inputFrame,
                    inputByteCount = frameBytes,
                    inputSampleRate = activeInputSampleRate,
                    output = networkFrame
                )
                nativeSendAudioFrame(networkFrame)
                frameCount++
                if (frameCount % 100 == 0) {
                    val levelStats = calculateSignalLevel(inputFrame, bytesRead)
                    if (levelStats.peak <= 0 && levelStats.zeroRatio >= 1.0) {
                        captureSilenceReports++
                    } else {
                        captureSilenceReports = 0
                    }
                    Log.i(
                        TAG,
                        "Capture: $frameCount frames read=$bytesRead rms=${levelStats.rmsDb.formatDb()}dBFS " +
                            "peak=${levelStats.peak} zeros=${levelStats.zeroRatio.formatPercent()} " +
                            "inputRate=${activeInputSampleRate}Hz route=${describeDevice(audioRecord?.routedDevice)}"
                    )
                    // When the switch does nothing, outside television mode or with no working
                    // alternative, the count is not reset, so the attempt repeats at each later
                    // check until a non-silent frame resets it.
                    if (captureSilenceReports >= 3) {
                        switchToNextInputCandidate(
                            "all-zero capture for ${captureSilenceReports * 100} logged frames"
                        )
                    }
                }
            } else {
                // bytesRead here is 0 or a negative AudioRecord error code.
                SentryLogcatAdapter.e(TAG, "Capture read failed: $bytesRead")
                captureReadFailures++
                if (captureReadFailures >= 100) {
                    switchToNextInputCandidate("AudioRecord.read returned $bytesRead for $captureReadFailures frames")
                }
                delay(10)
            }
        }
    }

    /**
     * Repacks UAC chunks of any length into 960-byte network frames without resampling. With
     * nothing buffered, a 1500-byte chunk sends one frame and keeps 540 bytes; a following
     * 500-byte chunk completes the next frame with 420 and leaves 80.
     */
    private fun handleDirectUacPcm(pcm: ByteArray) {
        if (!isRunning.get()) return

        // The frame is sent while the lock is held, so a concurrent chunk cannot overwrite it
        // mid-send.
        synchronized(directUacFrameLock) {
            var offset = 0
            while (offset < pcm.size) {
                // copyBytes is bounded by both the room left in the frame and the bytes left in
                // the chunk, so the loop always advances and never overruns.
                val copyBytes = minOf(FRAME_SIZE_BYTES - directUacFrameBytes, pcm.size - offset)
                pcm.copyInto(
                    destination = directUacFrame,
                    destinationOffset = directUacFrameBytes,
                    startIndex = offset,
                    endIndex = offset + copyBytes
                )
                directUacFrameBytes += copyBytes
                offset += copyBytes

                if (directUacFrameBytes == FRAME_SIZE_BYTES) {
                    nativeSendAudioFrame(directUacFrame)
                    directUacFrameBytes = 0
                    directUacFrameCount++
                    if (directUacFrameCount % 100L == 0L) {
                        // Levels are only logged here; unlike captureLoop, this path does no
                        // silence-based switching.
                        val levelStats = calculateSignalLevel(directUacFrame, FRAME_SIZE_BYTES)
                        Log.i(
                            TAG,
                            "Direct UAC capture: $directUacFrameCount frames " +
                                "rms=${levelStats.rmsDb.formatDb()}dBFS peak=${levelStats.peak} " +
                                "zeros=${levelStats.zeroRatio.formatPercent()} inputRate=${NETWORK_SAMPLE_RATE}Hz"
                        )
                    }
                }
            }
        }
    }

    private fun prepareNetworkFrame(
        input: ByteArray,
        inputByteCount: Int,
        inputSampleRate: Int,
        output: ByteArray
    ) {
        // At 48 kHz with a full frame, the first 960 bytes are copied as they are.
        if (inputSampleRate == NETWORK_SAMPLE_RATE && inputByteCount >= FRAME_SIZE_BYTES) {
            input.copyInto(output, startIndex = 0, endIndex = FRAME_SIZE_BYTES)
            return
        }

        // Nearest-sample resampling of the input frame to the network rate.
        val inputSamples = (inputByteCount / 2).coerceAtLeast(1)
        for (sample in 0 until FRAME_SIZE_SAMPLES) {
            // Output sample i takes input sample floor(i * inRate / 48000), clamped to the last
            // input sample. At 16 kHz, outputs 0-2 take input 0 and output 479 takes 159; at 44.1
            // kHz, 479 maps to 440 of 441.
            val sourceSample = ((sample.toLong() * inputSampleRate) / NETWORK_SAMPLE_RATE)
                .coerceIn(0, (inputSamples - 1).toLong())
                .toInt()
            val sourceIndex = sourceSample * 2
            output[sample * 2] = input[sourceIndex]
            output[sample * 2 + 1] = input[sourceIndex + 1]
        }
    }

    /**
     * 10 ms of mono 16-bit audio: 48000 gives 960 bytes, 16000 gives 320, 44100 gives 882; integer
     * division drops fractional samples, so 22050 gives 220 samples, 440 bytes.
     */
    private fun frameSizeBytes(sampleRate: Int): Int {
        val samplesPerFrame = sampleRate * FRAME_SIZE_MS / 1000
        return samplesPerFrame * 2
    }

    // Coroutine: receive from multicast → play
    private suspend fun playbackLoop() {
        val pcmBuffer = ByteArray(FRAME_SIZE_BYTES)
        var frameCount = 0

        while (isRunning.get()) {
            // The native call fills pcmBuffer and returns the valid byte count; 0 or less means
            // nothing is ready, so the loop sleeps 10 ms instead of spinning.
            val bytesRead = nativeGetAudioFrame(pcmBuffer)
            if (bytesRead > 0) {
                // Only bytesRead bytes are written, and WRITE_BLOCKING paces this loop to the
                // track.
                audioTrack?.write(pcmBuffer, 0, bytesRead, AudioTrack.WRITE_BLOCKING)
                frameCount++
                if (frameCount % 100 == 0) {
                    Log.i(TAG, "Playback: $frameCount frames, ${getActiveSourceCount()} sources")
                }
            } else {
                delay(10)
            }
        }
    }

    /**
     * Reads little-endian signed 16-bit samples and returns RMS in dBFS relative to 32767, the
     * peak magnitude and the share of exact-zero samples; an empty buffer or all-zero input
     * reports -120 dB.
     */
    private fun calculateSignalLevel(buffer: ByteArray, byteCount: Int): SignalLevel {
        var sumSquares = 0.0
        var peak = 0
        var zeroSamples = 0
        val sampleCount = byteCount / 2

        if (sampleCount <= 0) {
            return SignalLevel(rmsDb = -120.0, peak = 0, zeroRatio = 1.0)
        }

        var index = 0
        // A trailing odd byte is skipped, matching sampleCount, which already rounds it down.
        while (index + 1 < byteCount) {
            // The high byte is shifted and narrowed to Short to keep its sign, then ORed with the
            // unsigned low byte; bytes 0xFF,0xFF give -1 and 0x00,0x80 give -32768.
            val sample = (buffer[index].toInt() and 0xFF) or (buffer[index + 1].toInt() shl 8).toShort().toInt()
            val magnitude = abs(sample)
            sumSquares += sample.toDouble() * sample.toDouble()
            if (magnitude > peak) {
                peak = magnitude
            }
            if (sample == 0) {
                zeroSamples++
            }
            index += 2
        }

        val meanSquare = sumSquares / sampleCount
        // A steady magnitude of about 3277 gives rms 0.1 and -20 dBFS.
        val rms = sqrt(meanSquare) / Short.MAX_VALUE.toDouble()
        val rmsDb = if (rms > 0.0) {
            20.0 * log10(rms)
        } else {
            -120.0
        }

        return SignalLevel(
            rmsDb = rmsDb,
            peak = peak,
            zeroRatio = zeroSamples.toDouble() / sampleCount.toDouble()
        )
    }

    /**
     * Null, as when a record has no routed device yet, prints as a system-default placeholder.
     */
    private fun describeDevice(device: AudioDeviceInfo?): String {
        if (device == null) {
            return "system default type=-1 addr="
        }
        return "${device.productName ?: "unnamed"} " +
            "type=${device.type} addr=${device.address}"
    }

    /**
     * Gives a log label when no candidate label exists.
     */
    private fun sourceLabel(source: Int): String {
        return when (source) {
            MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
            MediaRecorder.AudioSource.MIC -> "MIC"
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
            MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
            else -> "source=$source"
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator in logs whatever the device locale.
     */
    private fun Double.formatDb(): String {
        return String.format(Locale.US, "%.1f", this)
    }

    /**
     * Turns a ratio into a whole percent, e.g. 0.25 into 25%.
     */
    private fun Double.formatPercent(): String {
        return String.format(Locale.US, "%.0f%%", this * 100.0)
    }

    companion object {
        private const val TAG = "MulticastAudioService"
        /**
         * These constants fix the wire format: 48 kHz mono 16-bit PCM in 10 ms frames of 480
         * samples, or 960 bytes.
         */
        private const val NETWORK_SAMPLE_RATE = 48000
        /**
         * Used only when a television-mode candidate has no explicit or device-reported rate.
         */
        private const val TV_FALLBACK_INPUT_SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO
        private const val CHANNEL_CONFIG_OUT = AudioFormat.CHANNEL_OUT_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_SIZE_MS = 10
        private const val FRAME_SIZE_SAMPLES = NETWORK_SAMPLE_RATE * FRAME_SIZE_MS / 1000
        private const val FRAME_SIZE_BYTES = FRAME_SIZE_SAMPLES * 2

        /**
         * Loads the native library when the class is initialized, before any external function can
         * be called.
         */
        init {
            System.loadLibrary("hallelujah_multicast")
        }
    }
}

/**
 * USB is detected by device type or by a lowercased product name containing "usb" or one of
 * several other listed substrings, so some devices of other types can count as USB.
 */
private fun AudioDeviceInfo.isUsbInput(): Boolean {
    val name = productName?.toString()?.lowercase().orEmpty()
    return type == AudioDeviceInfo.TYPE_USB_DEVICE ||
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        "usb" in name ||
        "emeet" in name ||
        "lifecam" in name ||
        "microsoft" in name
}

// Prefers 48 kHz, then 16 kHz, then 44.1 kHz; otherwise the first rate the device reports.
private fun AudioDeviceInfo?.chooseInputSampleRate(): Int? {
    val rates = (this?.sampleRates ?: IntArray(0)).toList()
    return when {
        // A null device, or one that reports no specific rates, yields null so that
        // addInputCandidate applies its own fallback.
        rates.isEmpty() -> null
        48000 in rates -> 48000
        16000 in rates -> 16000
        44100 in rates -> 44100
        else -> rates.first()
    }
}

/**
 * Covers the A2DP, SCO and BLE headset and speaker types; used both to offer the Bluetooth route
 * and to pick its device.
 */
private fun AudioDeviceInfo.isBluetoothOutput(): Boolean =
    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_BLE_SPEAKER
