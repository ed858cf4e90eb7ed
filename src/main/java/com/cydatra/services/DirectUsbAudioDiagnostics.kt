/*
 * Finds USB Audio Class devices and test-records one directly through the UAC library, bypassing
 * AudioRecord. listDevices summarizes the audio interfaces of every attached USB device. probe
 * asks USBMonitor for access and waits in awaitConnection until the listener completes a deferred
 * keyed by device id. It then initializes a UACAudioHandler and measures the PCM chunks its
 * callback delivers with calculateSignalLevel. The callback updates atomics that probe polls every
 * 250 ms to send DirectUsbAudioReading updates to the caller on the main thread; close() cancels
 * outstanding waits and unregisters the monitor.
 */
package com.cydatra.services

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.util.Log
import com.jiangdg.uac.UACAudioCallBack
import com.jiangdg.uac.UACAudioHandler
import com.jiangdg.usb.USBMonitor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Computes a PCM level for one chunk. 16-bit PCM is assembled little-endian. */
internal fun calculateSignalLevel(buffer: ByteArray, bitResolution: Int): UsbSignalLevel {
    // Empty input reports the silence floor: -120 dB, peak 0, zeroRatio 1.0.
    if (buffer.isEmpty()) return UsbSignalLevel(-120.0, 0, 1.0)
    var sumSquares = 0.0
    var peak = 0
    var zeros = 0

    // 8-bit PCM is unsigned around 128, and the peak is scaled by 256 onto the 16-bit range: byte
    // 0 gives signed -128 and peak 32768, while byte 128 counts as a zero sample.
    if (bitResolution == 8) {
        for (value in buffer) {
            val signed = (value.toInt() and 0xFF) - 128
            val scaledPeak = Math.abs(signed) * 256
            peak = max(peak, scaledPeak)
            if (signed == 0) zeros++
            sumSquares += signed.toDouble() * signed.toDouble()
        }
        // Normalized by 128, the 8-bit magnitude, so full scale lands near 0 dBFS.
        val rms = sqrt(sumSquares / buffer.size) / 128.0
        val db = if (rms > 0.0) 20.0 * log10(rms) else -120.0
        return UsbSignalLevel(db, peak, zeros.toDouble() / buffer.size)
    }

    // Any resolution other than 8 is read as 16-bit; channels are not separated, so interleaved
    // samples are measured together, and a trailing odd byte is ignored.
    val sampleCount = buffer.size / 2
    if (sampleCount == 0) return UsbSignalLevel(-120.0, 0, 1.0)
    for (index in 0 until sampleCount) {
        val sample = (
            (buffer[index * 2].toInt() and 0xFF) or
                (buffer[index * 2 + 1].toInt() shl 8)
            ).toShort()
        val magnitude = Math.abs(sample.toInt())
        peak = max(peak, magnitude)
        if (sample.toInt() == 0) zeros++
        sumSquares += sample.toDouble() * sample.toDouble()
    }
    // Example: every sample at ±3277 gives rms 3277/32767, about 0.1, or -20 dBFS.
    val rms = sqrt(sumSquares / sampleCount) / Short.MAX_VALUE.toDouble()
    val db = if (rms > 0.0) 20.0 * log10(rms) else -120.0
    return UsbSignalLevel(db, peak, zeros.toDouble() / sampleCount)
}

class DirectUsbAudioDiagnostics(
    context: Context
) : AutoCloseable {

    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Waiters for a device's control block, keyed by device id; awaitConnection adds its entry and
     * always removes it, and onConnect completes it.
     */
    private val pendingConnections =
        ConcurrentHashMap<Int, CompletableDeferred<USBMonitor.UsbControlBlock>>()

    /**
     * Failure messages for the same waits, completed on detach, disconnect or a cancelled request.
     */
    private val pendingErrors =
        ConcurrentHashMap<Int, CompletableDeferred<String>>()

    private val monitor = USBMonitor(
        appContext,
        object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(device: UsbDevice) {
                // Nothing to do until access is requested for a specific device.
            }

            override fun onDetach(device: UsbDevice) {
                // Removing before completing resolves each wait at most once, and events for
                // devices nobody waits on do nothing.
                pendingErrors.remove(device.deviceId)?.complete("USB device detached")
            }

            override fun onConnect(
                device: UsbDevice,
                ctrlBlock: USBMonitor.UsbControlBlock,
                createNew: Boolean
            ) {
                Log.i(
                    TAG,
                    "USB access granted for ${describe(device)} createNew=$createNew"
                )

                pendingConnections
                    .remove(device.deviceId)
                    ?.complete(ctrlBlock)
            }

            override fun onDisconnect(
                device: UsbDevice,
                ctrlBlock: USBMonitor.UsbControlBlock
            ) {
                pendingErrors.remove(device.deviceId)
                    ?.complete("USB device disconnected")
            }

            override fun onCancel(device: UsbDevice?) {
                device?.let {
                    pendingErrors.remove(it.deviceId)
                        ?.complete("USB permission denied or device could not be opened")
                }
            }
        }
    )

    init {
        monitor.register()
    }

    /**
     * Keeps only devices with an audio-control or audio-streaming interface, sorted by label;
     * permission is a snapshot taken at listing time.
     */
    fun listDevices(): List<DirectUsbAudioDevice> =
        usbManager.deviceList.values
            .mapNotNull { device ->
                val streams = mutableListOf<String>()
                var hasAudioControl = false
                var hasAudioStreaming = false

                for (i in 0 until device.interfaceCount) {
                    val usbInterface = device.getInterface(i)
                    // Every audio-class interface is added to the summary, e.g. "#1 class=1/2
                    // ep=1", including subclasses that neither flag counts.
                    if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                        hasAudioControl =
                            hasAudioControl ||
                                    usbInterface.interfaceSubclass == USB_SUBCLASS_AUDIO_CONTROL

                        hasAudioStreaming =
                            hasAudioStreaming ||
                                    usbInterface.interfaceSubclass == USB_SUBCLASS_AUDIO_STREAMING

                        val endpoints = usbInterface.endpointCount
                        streams += "#${usbInterface.id} class=${usbInterface.interfaceClass}/${usbInterface.interfaceSubclass} ep=$endpoints"
                    }
                }

                if (!hasAudioControl && !hasAudioStreaming) {
                    null
                } else {
                    // Devices without a product name use the last path segment of deviceName, e.g.
                    // "/dev/bus/usb/001/002" becomes "002".
                    DirectUsbAudioDevice(
                        id = device.deviceId,
                        name = device.productName ?: device.deviceName.substringAfterLast('/'),
                        vendorId = device.vendorId,
                        productId = device.productId,
                        interfaceSummary = streams.joinToString(", ").ifBlank {
                            "No UAC interface descriptors"
                        },
                        hasAudioControl = hasAudioControl,
                        hasAudioStreaming = hasAudioStreaming,
                        hasPermission = usbManager.hasPermission(device)
                    )
                }
            }
            .sortedBy { it.label }

    /**
     * Reads raw PCM from the device's USB audio-streaming interface, bypassing
     * AudioRecord, and reports signal levels through [onUpdate].
     */
    suspend fun probe(
        device: DirectUsbAudioDevice,
        durationMs: Long = 5_000L,
        onUpdate: suspend (DirectUsbAudioReading) -> Unit
    ): DirectUsbAudioReading = withContext(Dispatchers.IO) {
        var reading = DirectUsbAudioReading(
            deviceId = device.id,
            status = "Queued"
        )
        var handler: UACAudioHandler? = null

        // Logs each reading and delivers it to onUpdate on the main thread.
        suspend fun emit(next: DirectUsbAudioReading) {
            Log.i(
                TAG,
                "${device.label}: ${next.status}; rms=${next.rmsDb} peak=${next.peak} " +
                        "zeros=${next.zeroRatio} callbacks=${next.callbacks} bytes=${next.bytes} " +
                        "format=${next.sampleRate}Hz/${next.channels}ch/${next.bits}bit note=${next.note}"
            )
            withContext(Dispatchers.Main.immediate) {
                onUpdate(next)
            }
        }

        try {
            // A device with only a control interface cannot stream, so the probe stops before
            // asking for permission.
            if (!device.hasAudioStreaming) {
                reading = reading.copy(
                    status = "Unsupported",
                    note = "Device has no USB audio-streaming interface"
                )
                emit(reading)
                return@withContext reading
            }

            // Looked up again by id, because the device may have been unplugged since listDevices
            // ran.
            val usbDevice = usbManager.deviceList.values
                .firstOrNull { it.deviceId == device.id }

            if (usbDevice == null) {
                reading = reading.copy(
                    status = "Failed",
                    note = "USB device is no longer attached"
                )
                emit(reading)
                return@withContext reading
            }

            // The status tells the caller whether a system permission prompt should be expected
            // next.
            reading = reading.copy(
                status = if (usbManager.hasPermission(usbDevice)) {
                    "Opening USB device"
                } else {
                    "Waiting for USB permission"
                }
            )
            emit(reading)

            // Suspends until access is granted, refused or 20 s pass; any failure is thrown and
            // ends in the catch below as a Failed reading.
            val controlBlock = awaitConnection(usbDevice)

            reading = reading.copy(
                status = "Initializing UAC driver",
                note = device.interfaceSummary
            )
            emit(reading)

            handler = UACAudioHandler.createHandler(controlBlock)
            handler.initAudioRecord()

            // Waits up to 3000 ms in 50 ms steps, about 60 polls, while the handler status is
            // still RELEASED; the status is compared by its enum name.
            var initWait = 0L
            while (
                isActive &&
                handler.audioStatus.name == "RELEASED" &&
                initWait < 3_000L
            ) {
                delay(50L)
                initWait += 50L
            }

            val sampleRate = handler.sampleRate
            val channelCount = handler.channelCount
            val bitResolution = handler.bitResolution

            // Treats an ERROR status or a non-positive sample rate as failed initialization; the
            // finally block still releases the handler.
            if (
                handler.audioStatus.name == "ERROR" ||
                sampleRate <= 0
            ) {
                reading = reading.copy(
                    status = "Failed",
                    sampleRate = sampleRate,
                    channels = channelCount,
                    bits = bitResolution,
                    note = "Native UAC initialization failed; status=${handler.audioStatus}"
                )
                emit(reading)
                return@withContext reading
            }

            // Shared between the data callback and the polling loop below, hence atomics; peakRms
            // and peakSample keep run maxima, while latestSignal holds only the most recent chunk.
            val callbackCount = AtomicInteger(0)
            val bytesReceived = AtomicLong(0L)
            val latestSignal = AtomicReference(
                UsbSignalLevel(-120.0, 0, 1.0)
            )
            val peakRms = AtomicReference(-120.0)
            val peakSample = AtomicInteger(0)

            val callback = UACAudioCallBack { pcm ->
                callbackCount.incrementAndGet()
                bytesReceived.addAndGet(pcm.size.toLong())

                val signal = calculateSignalLevel(pcm, bitResolution)

                latestSignal.set(signal)
                peakSample.updateAndGet { current ->
                    maxOf(current, signal.peak)
                }
                peakRms.updateAndGet { current ->
                    maxOf(current, signal.rmsDb)
                }
            }

            // The callback is attached before recording starts so the first chunks are counted.
            handler.addDataCallBack(callback)
            handler.startRecording()

            reading = reading.copy(
                status = "Listening directly over USB",
                sampleRate = sampleRate,
                channels = channelCount,
                bits = bitResolution,
                note = "Speak into the webcam microphone"
            )
            emit(reading)

            val started = SystemClock.elapsedRealtime()

            // Emits one reading every 250 ms for durationMs; the status switches to Signal once
            // the running peak reaches 128 or the best RMS exceeds -70 dBFS, and stays there.
            while (
                isActive &&
                SystemClock.elapsedRealtime() - started < durationMs
            ) {
                delay(250L)

                val signal = latestSignal.get()
                val status =
                    if (peakSample.get() >= 128 || peakRms.get() > -70.0) {
                        "Signal"
                    } else {
                        "Listening directly over USB"
                    }

                reading = DirectUsbAudioReading(
                    deviceId = device.id,
                    status = status,
                    rmsDb = signal.rmsDb,
                    peak = signal.peak,
                    zeroRatio = signal.zeroRatio,
                    callbacks = callbackCount.get(),
                    bytes = bytesReceived.get(),
                    sampleRate = sampleRate,
                    channels = channelCount,
                    bits = bitResolution,
                    note = "Raw UAC PCM; AudioRecord bypassed"
                )

                emit(reading)
            }

            // Stopped and detached here so the final figures below no longer change; finally calls
            // stopRecording again inside runCatching.
            handler.stopRecording()
            handler.removeDataCallBack(callback)

            // Example: chunks with peak 40 and best RMS -80 dBFS give "Very low USB signal"; zero
            // callbacks give "No USB frames" whatever else holds.
            val finalStatus = when {
                callbackCount.get() == 0 -> "No USB frames"
                peakSample.get() >= 128 || peakRms.get() > -70.0 -> "USB signal detected"
                peakSample.get() > 0 -> "Very low USB signal"
                else -> "USB frames silent"
            }

            // Unlike interim readings, the final one reports the run maxima for RMS and peak but
            // the zero ratio of the last chunk.
            reading = DirectUsbAudioReading(
                deviceId = device.id,
                status = finalStatus,
                rmsDb = peakRms.get(),
                peak = peakSample.get(),
                zeroRatio = latestSignal.get().zeroRatio,
                callbacks = callbackCount.get(),
                bytes = bytesReceived.get(),
                sampleRate = sampleRate,
                channels = channelCount,
                bits = bitResolution,
                note = "Raw UAC PCM; AudioRecord bypassed"
            )
            emit(reading)
        } catch (error: Throwable) {
            reading = reading.copy(
                status = "Failed",
                note = error.message ?: error.javaClass.simpleName
            )
            emit(reading)
        } finally {
            // Runs on every exit, including the early returns; each call is wrapped so the release
            // still happens when stop throws.
            runCatching { handler?.stopRecording() }
            runCatching { handler?.releaseAudioRecord() }
        }

        // Returns the last emitted reading, Failed ones included; exceptions are not rethrown.
        reading
    }

    /**
     * Both deferreds are registered before permission is requested, so a fast listener callback
     * already finds them.
     */
    private suspend fun awaitConnection(
        device: UsbDevice
    ): USBMonitor.UsbControlBlock {
        val connection = CompletableDeferred<USBMonitor.UsbControlBlock>()
        val error = CompletableDeferred<String>()

        pendingConnections[device.deviceId] = connection
        pendingErrors[device.deviceId] = error

        try {
            // requestPermission reports failure by returning true.
            check(!monitor.requestPermission(device)) {
                "Could not request USB access"
            }

            // Polls every 50 ms; a granted connection wins over an error seen in the same pass,
            // and after 20000 ms withTimeout throws TimeoutCancellationException.
            return withTimeout<USBMonitor.UsbControlBlock>(20_000L) {
                while (true) {
                    if (connection.isCompleted) {
                        return@withTimeout connection.await()
                    }
                    if (error.isCompleted) {
                        throw IllegalStateException(error.await())
                    }
                    delay(50L)
                }
                error("unreachable: the loop above only returns or throws")
            }
        } finally {
            // Removed on every exit so later USB events for this device find no stale waiter.
            pendingConnections.remove(device.deviceId)
            pendingErrors.remove(device.deviceId)
        }
    }

    /**
     * A cancelled deferred counts as completed, so a waiting awaitConnection wakes on its next
     * poll and its await throws.
     */
    override fun close() {
        pendingConnections.values.forEach { it.cancel() }
        pendingErrors.values.forEach { it.cancel() }
        pendingConnections.clear()
        pendingErrors.clear()
        monitor.destroy()
    }

    private fun describe(device: UsbDevice): String =
        "${device.productName ?: device.deviceName} " +
                "vid=${device.vendorId} pid=${device.productId}"

    companion object {
        private const val TAG = "DirectUsbAudioDiag"
        /**
         * Audio interface subclass codes from the USB Audio Class specification, used by
         * listDevices to set the two flags.
         */
        private const val USB_SUBCLASS_AUDIO_CONTROL = 1
        private const val USB_SUBCLASS_AUDIO_STREAMING = 2
    }
}
