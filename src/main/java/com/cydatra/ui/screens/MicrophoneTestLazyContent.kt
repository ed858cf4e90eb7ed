/*
 * Fills a lazy list for the microphone test screen: a heading, an introductory paragraph shown
 * only while no USB devices are known, one capture card per USB device, a second heading, and then
 * a display card per probe route. All values come from shared state holders that other code also
 * writes, and they are read while the list is built. The active route id links both kinds of card:
 * a USB card compares it with a "usb:"-prefixed device id, and a route card compares it with the
 * route's own id.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.cydatra.services.DirectUsbAudioDevice
import com.cydatra.services.DirectUsbAudioDiagnostics
import com.cydatra.services.DirectUsbAudioReading
import com.cydatra.services.MicrophoneProbeReading
import com.cydatra.services.MicrophoneProbeRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MicrophoneTestLazyContent(
    private val usbDevices: MutableState<List<DirectUsbAudioDevice>>,
    private val isRunning: Boolean,
    private val usbReadings: MutableState<Map<Int, DirectUsbAudioReading>>,
    private val activeRouteId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val probeJob: MutableState<Job?>,
    private val usbDiagnostics: DirectUsbAudioDiagnostics,
    private val routes: MutableState<List<MicrophoneProbeRoute>>,
    private val readings: MutableState<Map<String, MicrophoneProbeReading>>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            item {
                Text(
                    text = "第一个 App：麦克风实验工位",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The paragraph disappears as soon as at least one USB device is listed.
            if (usbDevices.value.isEmpty()) {
                item {
                    Text(
                        text = "本工位的目标不是把每台手机都接受为正式的母语外接麦克风，而是尽量测清当前授权路由在这台手机上是否可用。手机内采用于跑通采集、分帧和编码链路，USB 麦克风卡用于直接采集，标准 USB Host 用于诚实暴露授权边界。后续面向解读模型与母语者分析人员开放的版本，将不单独提供正式的外接麦克风模式。",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            val devices = usbDevices.value
            // Keys must be unique within the list, and two devices sharing a name make the
            // lazy list throw. Readings are still looked up by id, not by this key.
            items(
                items = devices,
                key = { it.name }) { device ->
                DirectUsbAudioCard(
                    device = device,
                    reading = usbReadings.value[device.id],
                    isActive = activeRouteId.value == "usb:${device.id}",
                    enabled = !isRunning,
                    onCapture = {
                        startUsbProbe(
                            scope = scope,
                            probeJob = probeJob,
                            activeRouteId = activeRouteId,
                            usbDiagnostics = usbDiagnostics,
                            usbReadings = usbReadings,
                            usbDevices = usbDevices,
                            device = device
                        )
                    }
                )
            }
            item {
                Text(
                    text = "转入更深的调试实验",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
            val routeList = routes.value
            // Route items have no key, so they are identified by position, and their cards offer
            // no capture action.
            items(items = routeList) { route ->
                MicrophoneRouteCard(
                    route = route,
                    reading = readings.value[route.id],
                    isActive = route.id == activeRouteId.value
                )
            }
        }
    }
}
