/*
 * Streams raw PCM from an attached USB Audio Class microphone through the UAC library instead of
 * AudioRecord. start picks the first device with an audio-streaming interface, stores the caller's
 * callbacks and asks USBMonitor for permission. When the monitor reports that device connected
 * while started is set, openAudio builds a UACAudioHandler whose data flows through nativeCallback
 * to the caller. The started flag gates both the connect handler and the PCM forwarding, so after
 * stop() late connections and late chunks are ignored. Status text goes to the log and to the
 * caller's status callback; close() stops and unregisters the monitor.
 */
package com.cydatra.services

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.jiangdg.uac.UACAudioCallBack
import com.jiangdg.uac.UACAudioHandler
import com.jiangdg.usb.USBMonitor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Direct USB Audio Class microphone sampling through the UAC library, bypassing AudioRecord.
 */
class DirectUacAudioSource(context: Context) : AutoCloseable {

    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Set by start and cleared by stop or a denied permission; compareAndSet in start keeps a
     * second call from selecting another device.
     */
    private val started = AtomicBoolean(false)
    private var handler: UACAudioHandler? = null
    private var selectedDeviceId: Int? = null
    private var pcmCallback: ((ByteArray) -> Unit)? = null
    private var statusCallback: ((String) -> Unit)? = null
    /**
     * Registered with each handler; drops empty chunks and any that arrive once started is
     * cleared.
     */
    private val nativeCallback = UACAudioCallBack { data ->
        if (started.get() && data.isNotEmpty()) {
            pcmCallback?.invoke(data)
        }
    }

    private val monitor = USBMonitor(
        appContext,
        object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(device: UsbDevice) = Unit
            override fun onDetach(device: UsbDevice) {
                if (device.deviceId == selectedDeviceId) report("Direct USB microphone detached")
            }

            override fun onConnect(
                device: UsbDevice,
                ctrlBlock: USBMonitor.UsbControlBlock,
                createNew: Boolean,
            ) {
                // Permission grants for other devices, or ones arriving after stop(), open
                // nothing.
                if (!started.get() || device.deviceId != selectedDeviceId) return
                openAudio(ctrlBlock, device)
            }

            override fun onDisconnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
                if (device.deviceId == selectedDeviceId) report("Direct USB microphone disconnected")
            }

            override fun onCancel(device: UsbDevice?) {
                if (device?.deviceId == selectedDeviceId) {
                    // Rolled back so a later start() asks for permission again.
                    started.set(false)
                    report("Direct USB microphone permission denied")
                }
            }
        },
    )

    init {
        // Registered at construction so permission results arrive; close() pairs it with
        // destroy().
        monitor.register()
    }

    fun availableDevice(): UsbDevice? = usbManager.deviceList.values.firstOrNull { device ->
        device.hasUacStreamingInterface()
    }

    /**
     * Returns false when no UAC streaming device is attached or the permission request fails; true
     * means the request is pending, and audio starts only later in openAudio. A call while already
     * started returns true and keeps the earlier callbacks.
     */
    fun start(onPcm: (ByteArray) -> Unit, onStatus: (String) -> Unit = {}): Boolean {
        val device = availableDevice() ?: return false
        if (!started.compareAndSet(false, true)) return true
        selectedDeviceId = device.deviceId
        pcmCallback = onPcm
        statusCallback = onStatus
        report(
            "Opening direct USB microphone ${device.productName ?: device.deviceName} " +
                "vid=${device.vendorId} pid=${device.productId} permission=${usbManager.hasPermission(device)}",
        )
        // requestPermission returns true when the request could not be made.
        return if (monitor.requestPermission(device)) {
            report("Direct USB microphone permission request failed")
            started.set(false)
            false
        } else {
            true
        }
    }

    /**
     * Any earlier handler is released first, so a repeat connect replaces it rather than adding a
     * second one; failures become status text and are not thrown.
     */
    private fun openAudio(ctrlBlock: USBMonitor.UsbControlBlock, device: UsbDevice) {
        try {
            handler?.releaseAudioRecord()
            val created = UACAudioHandler.createHandler(ctrlBlock)
            handler = created
            created.initAudioRecord()
            created.addDataCallBack(nativeCallback)
            created.startRecording()
            report("Direct USB microphone started for ${device.productName ?: device.deviceName}")
        } catch (error: Throwable) {
            report("Direct USB microphone failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Each handler call is wrapped so one failure does not skip the rest of the teardown.
     */
    fun stop() {
        started.set(false)
        handler?.apply {
            runCatching { stopRecording() }
            runCatching { removeDataCallBack(nativeCallback) }
            runCatching { releaseAudioRecord() }
        }
        handler = null
        pcmCallback = null
        selectedDeviceId = null
        report("Direct USB microphone stopped")
        // Cleared after the final report so the stop message still reaches the caller.
        statusCallback = null
    }

    override fun close() {
        stop()
        monitor.destroy()
    }

    private fun report(message: String) {
        Log.i(TAG, message)
        statusCallback?.invoke(message)
    }

    companion object {
        private const val TAG = "DirectUacAudioSource"
        internal const val AUDIO_STREAMING_SUBCLASS = 2
    }
}

/**
 * True when any interface is audio class, of the streaming subclass, and has at least one
 * endpoint.
 */
private fun UsbDevice.hasUacStreamingInterface(): Boolean {
    for (index in 0 until interfaceCount) {
        val usbInterface = getInterface(index)
        if (
            usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO &&
            usbInterface.interfaceSubclass == DirectUacAudioSource.AUDIO_STREAMING_SUBCLASS &&
            usbInterface.endpointCount > 0
        ) {
            return true
        }
    }
    return false
}
