/*
 * Builds a list of microphone capture routes and records a short sample from any one of them to
 * show whether it delivers audio. listRoutes pairs AudioRecord sources with sample rates, first
 * for the system's own routing and then for each input device the AudioManager reports, and gives
 * each route an id built from its source, device, rate and label. probeRoute opens mono 16-bit PCM
 * on one route and switches the audio mode to communication for the run. It reads 20 ms frames
 * without blocking and streams MicrophoneProbeReading updates to the caller on the main thread.
 * The recorder is stopped and released, and the mode restored, in the probe's finally block
 * whatever the outcome.
 */
package com.cydatra.services

import java.util.Locale
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/** Human-readable dBFS string for a probe reading, e.g. "-42.1 dBFS". */
fun MicrophoneProbeReading.formattedRms(): String = "%.1f dBFS".format(Locale.US, rmsDb)

/** Zeros as a percentage, e.g. "82% zero". */
fun MicrophoneProbeReading.formattedZeros(): String = "%.0f%% zero".format(Locale.US, zeroRatio * 100)

/**
 * Holds only the Context; each call fetches the AudioManager again, so routes reflect the devices
 * attached at call time.
 */
class AudioInputDiagnostics(private val context: Context) {
    fun listRoutes(): List<MicrophoneProbeRoute> {
        // A missing AudioManager yields no input devices, which leaves only the system-routed
        // entries.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val inputDevices = audioManager
            ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
            ?.toList()
            .orEmpty()
        val routes = mutableListOf<MicrophoneProbeRoute>()
        // Rates reported by every input device, deduplicated across devices.
        val systemRates = inputDevices
            .flatMap { it.sampleRates.toList() }
            .distinct()
        val commonRates = listOf(16_000, 48_000, 44_100) + systemRates
        // Non-positive rates are dropped, duplicates removed, and at most three rates are kept for
        // the system-routed entries.
        val sampleRates = commonRates
            .filter { it > 0 }
            .distinct()
            .take(3)

        // Each rate gets five routes, or six from Android Q where VOICE_PERFORMANCE exists, all
        // with device = null so the recorder uses whatever input the system picks.
        sampleRates.forEach { sampleRate ->
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.DEFAULT,
                device = null,
                label = "System default",
                sampleRate = sampleRate
            )
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.MIC,
                device = null,
                label = "System mic",
                sampleRate = sampleRate
            )
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                device = null,
                label = "Voice communication",
                sampleRate = sampleRate
            )
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.VOICE_RECOGNITION,
                device = null,
                label = "Voice recognition",
                sampleRate = sampleRate
            )
            // VOICE_PERFORMANCE is only defined from API 29, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addRoute(
                    routes = routes,
                    source = MediaRecorder.AudioSource.VOICE_PERFORMANCE,
                    device = null,
                    label = "Voice performance",
                    sampleRate = sampleRate
                )
            }
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.UNPROCESSED,
                device = null,
                label = "Unprocessed",
                sampleRate = sampleRate
            )
        }

        // Each reported device then gets MIC and VOICE_COMMUNICATION routes, plus
        // VOICE_PERFORMANCE on Q and later, at one rate chosen per device by
        // chooseInputSampleRate; probeRoute later tries to pin these routes to the device through
        // setPreferredDevice.
        inputDevices.forEach { device ->
            val sampleRate = chooseInputSampleRate(device)
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.MIC,
                device = device,
                label = "Device mic",
                sampleRate = sampleRate
            )
            addRoute(
                routes = routes,
                source = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                device = device,
                label = "Device voice",
                sampleRate = sampleRate
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                addRoute(
                    routes = routes,
                    source = MediaRecorder.AudioSource.VOICE_PERFORMANCE,
                    device = device,
                    label = "Device performance",
                    sampleRate = sampleRate
                )
            }
        }

        // Ids combine source, device type, address, rate and label, so this only drops entries
        // that repeat all five, such as two devices with the same type and address.
        return routes.distinctBy { it.id }
    }

    // Appends one route; a null device puts type -1 and an empty address into the id and adds no
    // device suffix to the label. Example: MIC (1) at 48000 Hz with no device gives id
    // "1:-1::48000:System mic" and label "System mic @ 48000Hz".
    private fun addRoute(
        routes: MutableList<MicrophoneProbeRoute>,
        source: Int,
        device: AudioDeviceInfo?,
        label: String,
        sampleRate: Int
    ) {
        val sourceName = sourceLabel(source)
        val deviceName = device?.let { " (${describeDevice(it)})" }.orEmpty()
        routes += MicrophoneProbeRoute(
            id = "$source:${device?.type ?: -1}:${device?.address.orEmpty()}:$sampleRate:$label",
            label = "$label$deviceName @ ${sampleRate}Hz",
            source = source,
            sourceLabel = sourceName,
            deviceType = device?.type,
            deviceAddress = device?.address,
            sampleRate = sampleRate
        )
    }

    // Runs on Dispatchers.IO and returns the last reading it emitted; onUpdate sees each state
    // from Opening through Listening to a final verdict, or Failed when an exception escapes.
    // durationMs bounds only the read loop, not the setup before it.
    suspend fun probeRoute(
        route: MicrophoneProbeRoute,
        durationMs: Long = 2_500L,
        onUpdate: suspend (MicrophoneProbeReading) -> Unit
    ): MicrophoneProbeReading = withContext(Dispatchers.IO) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Remembered so the finally block can put the mode back; it stays null, and nothing is
        // restored, when no AudioManager is available.
        val previousMode = audioManager?.mode
        var recorder: AudioRecord? = null
        var reading = MicrophoneProbeReading(routeId = route.id, status = "Queued")

        // Logs the reading and hands it to the caller on the main thread.
        suspend fun emit(next: MicrophoneProbeReading) {
            Log.i(
                TAG,
                "${route.label}: ${next.status}; rms=${next.rmsDb} peak=${next.peak} zeros=${next.zeroRatio} " +
                    "reads=${next.reads} failures=${next.failures} routed=${next.routedDevice} note=${next.note}"
            )
            withContext(Dispatchers.Main.immediate) {
                onUpdate(next)
            }
        }

        try {
            // Set before the recorder is created and undone in finally, which also runs on the
            // early returns below.
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            reading = reading.copy(status = "Opening")
            emit(reading)

            // At 48000 Hz one 20 ms frame is 960 samples, or 1920 bytes.
            val frameBytes = frameSizeBytes(route.sampleRate)
            val minBufferSize = AudioRecord.getMinBufferSize(
                route.sampleRate,
                CHANNEL_CONFIG_IN,
                AUDIO_FORMAT
            )
            // getMinBufferSize returns a negative error code for combinations the platform
            // rejects, which ends the probe as Unsupported before any recorder exists.
            if (minBufferSize <= 0) {
                reading = reading.copy(
                    status = "Unsupported",
                    note = "AudioRecord rejected ${route.sampleRate}Hz for ${route.sourceLabel}"
                )
                emit(reading)
                return@withContext reading
            }

            // Leaves room for at least eight frames: at 48000 Hz this is max(minBufferSize,
            // 15360).
            val bufferSize = max(minBufferSize, frameBytes * 8)
            recorder = AudioRecord(
                route.source,
                route.sampleRate,
                CHANNEL_CONFIG_IN,
                AUDIO_FORMAT,
                bufferSize
            )
            // A recorder that failed to initialize cannot record; the finally block still releases
            // it.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                reading = reading.copy(status = "Failed", note = "AudioRecord did not initialize")
                emit(reading)
                return@withContext reading
            }

            // Only device-specific routes resolve to a device, looked up again in the current
            // input list by type and address.
            val targetDevice = findInputDevice(audioManager, route)
            // The note records whether setPreferredDevice accepted the device; the input actually
            // in use is reported separately through routedDevice.
            val attachedNote = if (targetDevice != null) {
                "Preferred device accepted=${recorder.setPreferredDevice(targetDevice)}"
            } else {
                "Using system default input"
            }
            recorder.startRecording()
            reading = reading.copy(
                status = "Listening",
                routedDevice = describeDevice(recorder.routedDevice),
                note = attachedNote
            )
            emit(reading)

            // One frame per read; a non-blocking read may return fewer bytes, so only the returned
            // count is analysed.
            val buffer = ByteArray(frameBytes)
            var reads = 0
            var failures = 0
            var peak = 0
            // Running maxima across the whole probe start at the values calculateSignalLevel
            // reports for silence, -120 dB and peak 0; zeroRatio keeps only the latest chunk's
            // value.
            var rms = -120.0
            var zeroRatio = 1.0
            val startedAt = SystemClock.elapsedRealtime()
            // Starting at 0 lets the first read emit at once; after that updates are throttled to
            // one per 250 ms.
            var lastEmitAt = 0L

            // Ends when the coroutine is cancelled or durationMs has elapsed; cancellation is only
            // noticed between reads and during the delay.
            while (coroutineContext.isActive && SystemClock.elapsedRealtime() - startedAt < durationMs) {
                // A non-blocking read returns 0 when no data is ready and a negative code on
                // error; both count as failures below.
                val read = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                if (read > 0) {
                    reads++
                    val level = calculateSignalLevel(buffer, read)
                    peak = max(peak, level.peak)
                    rms = max(rms, level.rmsDb)
                    zeroRatio = level.zeroRatio
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastEmitAt >= 250L) {
                        // Interim readings show the latest chunk's level, but the status uses the
                        // running peak and RMS, so once any chunk reached peak 128 or above -70
                        // dBFS the status stays Signal for the rest of the run.
                        reading = MicrophoneProbeReading(
                            routeId = route.id,
                            status = if (peak >= 128 || rms > -70.0) "Signal" else "Listening",
                            rmsDb = level.rmsDb,
                            peak = level.peak,
                            zeroRatio = level.zeroRatio,
                            reads = reads,
                            failures = failures,
                            routedDevice = describeDevice(recorder.routedDevice),
                            note = attachedNote
                        )
                        emit(reading)
                        lastEmitAt = now
                    }
                } else {
                    failures++
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastEmitAt >= 250L) {
                        // The status reads "No frames yet" only when a throttled emit falls on the
                        // very first failure.
                        reading = MicrophoneProbeReading(
                            routeId = route.id,
                            status = if (failures == 1) "No frames yet" else "No frames",
                            reads = reads,
                            failures = failures,
                            routedDevice = describeDevice(recorder.routedDevice),
                            note = attachedNote
                        )
                        emit(reading)
                        lastEmitAt = now
                    }
                    // Backs off for 25 ms so empty reads do not spin on the non-blocking call.
                    delay(25L)
                }
            }

            // Verdict from whole-run maxima: for example peak 90 with best RMS -75 dBFS gives
            // "Very low signal", and frames that were all zero give "Silent".
            val status = when {
                reads == 0 -> "No frames"
                peak >= 128 || rms > -70.0 -> "Signal detected"
                peak > 0 -> "Very low signal"
                else -> "Silent"
            }
            reading = MicrophoneProbeReading(
                routeId = route.id,
                status = status,
                rmsDb = rms,
                peak = peak,
                zeroRatio = zeroRatio,
                reads = reads,
                failures = failures,
                routedDevice = describeDevice(recorder.routedDevice),
                note = attachedNote
            )
            emit(reading)
            reading
        } catch (error: Throwable) {
            // Keeps the fields of the last reading and replaces only status and note, so the other
            // fields still show how far the probe had got.
            reading = reading.copy(
                status = "Failed",
                note = error.message ?: error.javaClass.simpleName
            )
            emit(reading)
            reading
        } finally {
            // stop() can throw on a recorder that never started, so it is wrapped; release and the
            // mode restore run on every path, including the early returns.
            runCatching { recorder?.stop() }
            recorder?.release()
            previousMode?.let { audioManager?.mode = it }
        }
    }

    private fun findInputDevice(
        audioManager: AudioManager?,
        route: MicrophoneProbeRoute
    ): AudioDeviceInfo? {
        // Routes without a device type use the system input, so there is nothing to look up.
        if (audioManager == null || route.deviceType == null) return null
        return audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull {
            it.type == route.deviceType && it.address == route.deviceAddress
        }
    }

    // Byte count of FRAME_SIZE_MS of mono 16-bit audio; 16000 Hz gives 320 samples, or 640 bytes.
    private fun frameSizeBytes(sampleRate: Int): Int {
        val samplesPerFrame = sampleRate * FRAME_SIZE_MS / 1_000
        return samplesPerFrame * 2
    }

    // Prefers 48000, then 16000, then 44100 when the device lists them; a device listing [44100,
    // 96000] gets 44100, one listing only [96000] gets 96000, and an empty list falls back to
    // FALLBACK_SAMPLE_RATE.
    private fun chooseInputSampleRate(device: AudioDeviceInfo): Int {
        val rates = device.sampleRates.toList()
        return when {
            rates.contains(48_000) -> 48_000
            rates.contains(16_000) -> 16_000
            rates.contains(44_100) -> 44_100
            rates.isNotEmpty() -> rates.first()
            else -> FALLBACK_SAMPLE_RATE
        }
    }

    // Reads little-endian signed 16-bit samples and ignores a trailing odd byte. RMS is scaled so
    // that full scale is 0 dBFS: samples all at ±3277 give rms 0.1, or -20 dBFS, and an all-zero
    // buffer is reported as -120 with zeroRatio 1.0.
    private fun calculateSignalLevel(buffer: ByteArray, byteCount: Int): ProbeSignalLevel {
        val sampleCount = byteCount / 2
        if (sampleCount <= 0) return ProbeSignalLevel(-120.0, 0, 1.0)

        var sumSquares = 0.0
        var peak = 0
        var zeroSamples = 0

        for (index in 0 until sampleCount) {
            val byteIndex = index * 2
            val low = buffer[byteIndex].toInt() and 0xff
            val high = buffer[byteIndex + 1].toInt()
            // The low byte is masked to unsigned and the high byte keeps its sign; bytes 0x00,
            // 0x80 give -32768, whose absolute value 32768 is the largest possible peak.
            val sample = ((high shl 8) or low).toShort()
            val absoluteSample = abs(sample.toInt())
            peak = max(peak, absoluteSample)
            sumSquares += sample.toDouble() * sample.toDouble()
            if (sample.toInt() == 0) {
                zeroSamples++
            }
        }

        val rms = sqrt(sumSquares / sampleCount) / 32767.0
        val rmsDb = if (rms > 0.0) 20.0 * log10(rms) else -120.0
        return ProbeSignalLevel(rmsDb, peak, zeroSamples.toDouble() / sampleCount.toDouble())
    }

    // Unknown sources fall back to the raw number, e.g. "source=42".
    private fun sourceLabel(source: Int): String {
        return when (source) {
            MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
            MediaRecorder.AudioSource.MIC -> "MIC"
            MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
            MediaRecorder.AudioSource.VOICE_PERFORMANCE -> "VOICE_PERFORMANCE"
            else -> "source=$source"
        }
    }

    // Also used for the recorder's routedDevice, which can be null, hence the "system default"
    // text.
    private fun describeDevice(device: AudioDeviceInfo?): String {
        if (device == null) return "system default"
        val product = device.productName ?: "unnamed"
        return "$product type=${device.type} addr=${device.address}"
    }

    // Every probe records mono 16-bit PCM; FRAME_SIZE_MS sets how much audio one read asks for.
    companion object {
        private const val TAG = "AudioInputDiagnostics"
        private const val CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_SIZE_MS = 20
        private const val FALLBACK_SAMPLE_RATE = 16_000
    }
}
