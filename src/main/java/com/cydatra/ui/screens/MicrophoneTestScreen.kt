/*
 * Runs a microphone diagnostic screen: it lists the device's audio input routes and USB audio
 * devices, probes them, and shows each reading on a card. Only one probe runs at a time. Its
 * coroutine sits in probeJob, and every start first calls stopProbe, which cancels it and clears
 * activeRouteId. Route readings are keyed by route id and USB readings by device id. activeRouteId
 * names the route being probed, or the device with a usb: prefix, and that card is highlighted.
 * Probing routes needs RECORD_AUDIO; without it the button asks first, and the permission callback
 * then starts the probe.
 */
package com.cydatra.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.cydatra.services.AudioInputDiagnostics
import com.cydatra.services.DirectUsbAudioDevice
import com.cydatra.services.DirectUsbAudioDiagnostics
import com.cydatra.services.DirectUsbAudioReading
import com.cydatra.services.MicrophoneProbeReading
import com.cydatra.services.MicrophoneProbeRoute
import com.cydatra.services.formattedRms
import com.cydatra.services.formattedZeros
import com.cydatra.ui.components.tvFocusRing
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MicrophoneTestScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the diagnostics objects and the first lists are made once, not on every
    // recomposition.
    val diagnostics = remember { AudioInputDiagnostics(context) }
    val usbDiagnostics = remember { DirectUsbAudioDiagnostics(context) }
    val routes = remember { mutableStateOf(diagnostics.listRoutes()) }
    val usbDevices = remember { mutableStateOf(usbDiagnostics.listDevices()) }
    val readings = remember { mutableStateOf(emptyMap<String, MicrophoneProbeReading>()) }
    val usbReadings = remember { mutableStateOf(emptyMap<Int, DirectUsbAudioReading>()) }
    val activeRouteId = remember { mutableStateOf<String?>(null) }
    // A non-null job means a probe is running; isRunning below is derived from it and drives both
    // buttons.
    val probeJob = remember { mutableStateOf<Job?>(null) }
    // Read once when the screen first composes; after that only the permission result changes it.
    val hasPermission = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Declared before it is assigned because the result callback calls startProbeAll with the
    // launcher it belongs to. The callback runs only after a launch, and by then the variable is
    // set.
    lateinit var permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
        // The probe that asked for the permission goes on once it is granted.
        if (granted) startProbeAll(permissionLauncher, scope, hasPermission, probeJob, activeRouteId, readings, routes, diagnostics)
    }
    // Keyed on Unit, so the effect is set up once when the screen enters composition and disposed
    // only when it leaves.
    DisposableEffect(Unit) { MicrophoneTestDisposable(usbDiagnostics, probeJob, activeRouteId) }
    val isRunning = probeJob.value != null

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Microphone Test") },
                navigationIcon = { BackButton(onBack)() },
                actions = { RefreshAction(isRunning, diagnostics, usbDiagnostics, routes, usbDevices, readings, usbReadings, activeRouteId)(this) },
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Start is enabled only while nothing runs, and Stop only while something does.
                Button(
                    onClick = StartProbeAllClick(permissionLauncher, scope, hasPermission, probeJob, activeRouteId, readings, routes, diagnostics),
                    enabled = !isRunning,
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(16.dp)),
                ) { Text("Probe All Routes") }
                OutlinedButton(
                    onClick = StopProbeClick(probeJob, activeRouteId),
                    enabled = isRunning,
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(16.dp)),
                ) { Text("Stop") }
            }
            // The list's items come from MicrophoneTestLazyContent, which receives the same states
            // and scope as the buttons.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = MicrophoneTestLazyContent(usbDevices, isRunning, usbReadings, activeRouteId, scope, probeJob, usbDiagnostics, routes, readings),
            )
        }
    }
}

/** Lists the routes and USB devices anew and drops the readings of the earlier list. */
internal fun refreshRoutes(
    diagnostics: AudioInputDiagnostics,
    usbDiagnostics: DirectUsbAudioDiagnostics,
    routes: MutableState<List<MicrophoneProbeRoute>>,
    usbDevices: MutableState<List<DirectUsbAudioDevice>>,
    readings: MutableState<Map<String, MicrophoneProbeReading>>,
    usbReadings: MutableState<Map<Int, DirectUsbAudioReading>>,
    activeRouteId: MutableState<String?>,
) {
    routes.value = diagnostics.listRoutes()
    usbDevices.value = usbDiagnostics.listDevices()
    readings.value = emptyMap()
    usbReadings.value = emptyMap()
    activeRouteId.value = null
}

/** Without RECORD_AUDIO, asks for it; with it, probes every route in list order, one at a time. */
internal fun startProbeAll(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    hasPermission: MutableState<Boolean>,
    probeJob: MutableState<Job?>,
    activeRouteId: MutableState<String?>,
    readings: MutableState<Map<String, MicrophoneProbeReading>>,
    routes: MutableState<List<MicrophoneProbeRoute>>,
    diagnostics: AudioInputDiagnostics,
) {
    if (!hasPermission.value) {
        // Returns at once; the launcher's callback calls this function again when the permission
        // is granted and does nothing when it is denied.
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Cancels any route or USB probe already running before this one starts.
    stopProbe(probeJob, activeRouteId)
    // Earlier route readings are dropped so every card shows only this run; USB readings stay.
    readings.value = emptyMap()
    probeJob.value = scope.launch {
        // The list is read once when the loop starts, so a refresh during the run does not change
        // which routes are probed.
        for (route in routes.value) {
            // Set before each probe, so each route's card is highlighted in turn as it is probed.
            activeRouteId.value = route.id
            diagnostics.probeRoute(route, onUpdate = MicrophoneProbeReadingCollector(route, readings))
        }
        // Not reached after stopProbe, which has already cleared both.
        activeRouteId.value = null
        probeJob.value = null
    }
}

/** Probes one USB device directly, then lists the devices again, since its permission may have changed. */
internal fun startUsbProbe(
    scope: CoroutineScope,
    probeJob: MutableState<Job?>,
    activeRouteId: MutableState<String?>,
    usbDiagnostics: DirectUsbAudioDiagnostics,
    usbReadings: MutableState<Map<Int, DirectUsbAudioReading>>,
    usbDevices: MutableState<List<DirectUsbAudioDevice>>,
    device: DirectUsbAudioDevice,
) {
    stopProbe(probeJob, activeRouteId)
    // USB probes share activeRouteId with routes and mark themselves with a usb: prefix and the
    // device id.
    activeRouteId.value = "usb:${device.id}"
    probeJob.value = scope.launch {
        // Each reading the probe reports is passed, with this device, to recordUsbReading.
        usbDiagnostics.probe(device) { reading -> recordUsbReading(device, usbReadings, reading) }
        usbDevices.value = usbDiagnostics.listDevices()
        activeRouteId.value = null
        probeJob.value = null
    }
}

/**
 * Works when nothing runs too: a null job is skipped and the state is set to null anyway.
 */
internal fun stopProbe(probeJob: MutableState<Job?>, activeRouteId: MutableState<String?>) {
    // Cancelling only asks the job to stop; the state below is cleared at once without waiting for
    // the job to end.
    probeJob.value?.cancel()
    probeJob.value = null
    activeRouteId.value = null
}

@Composable
internal fun DirectUsbAudioCard(
    device: DirectUsbAudioDevice,
    reading: DirectUsbAudioReading?,
    isActive: Boolean,
    enabled: Boolean,
    onCapture: () -> Unit,
) {
    // The capture button comes first in the card; readings appear below it only after the first
    // one arrives.
    ProbeCard(title = device.label, subtitle = device.note, isActive = isActive) {
        Button(
            onClick = onCapture,
            enabled = enabled,
            modifier = Modifier.tvFocusRing(RoundedCornerShape(16.dp)),
        ) { DirectUsbAudioCardButtonContent(device)(this) }
        if (reading != null) {
            // Locale.US keeps the decimal point a dot; for example, rmsDb -23.46, peak 812 and
            // zeroRatio 0.034 give "-23.5 dBFS • peak 812 • 3% zero".
            ReadingLines(
                status = reading.status,
                level = reading.level,
                levels = String.format(Locale.US, "%.1f dBFS • peak %d • %.0f%% zero", reading.rmsDb, reading.peak, reading.zeroRatio * 100),
                details = "${reading.sampleRate} Hz • ${reading.channels} ch • ${reading.bits} bit • " +
                    "${reading.callbacks} callbacks • ${reading.bytes} bytes",
                note = reading.note,
            )
        }
    }
}

@Composable
internal fun MicrophoneRouteCard(route: MicrophoneProbeRoute, reading: MicrophoneProbeReading?, isActive: Boolean) {
    ProbeCard(title = route.label, subtitle = "Source ${route.sourceLabel}", isActive = isActive) {
        // A route shows only its label and source until it has been probed.
        if (reading != null) {
            ReadingLines(
                status = reading.status,
                level = reading.level,
                levels = "${reading.formattedRms()} • peak ${reading.peak} • ${reading.formattedZeros()}",
                details = "${reading.reads} reads • ${reading.failures} failures • routed to ${reading.routedDevice}",
                note = reading.note,
            )
        }
    }
}

/** A card for one route or device; the one being probed is highlighted. */
@Composable
private fun ProbeCard(title: String, subtitle: String, isActive: Boolean, content: @Composable () -> Unit) {
    // The card being probed uses the primary container colour; every other card uses the surface
    // container colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isActive) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

@Composable
private fun ReadingLines(status: String, level: Float, levels: String, details: String, note: String) {
    Text(status, style = MaterialTheme.typography.titleSmall)
    // level is the bar's fill as a fraction, where 1 is a full bar.
    LinearProgressIndicator(progress = { level }, modifier = Modifier.fillMaxWidth())
    Text(levels, style = MaterialTheme.typography.bodySmall)
    Text(details, style = MaterialTheme.typography.bodySmall)
    // The note line is left out when it is blank, so cards without a note show no empty row.
    if (note.isNotBlank()) {
        Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
