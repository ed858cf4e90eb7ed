/*
 * Row content for a record control: an 18 dp record icon, a 6 dp gap, then text built from two
 * Compose states read through helper functions.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecordingLabel(
    private val isRecording: MutableState<Boolean>,
    private val recordingDuration: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Filled.FiberManualRecord, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // While recording, the duration string is appended to the stop label, so a duration of
        // "00:42" gives "Stop REC 00:42". Otherwise the text is just "Record", and the duration is
        // not read.
        Text(if (readIsRecording(isRecording)) "Stop REC ${readRecordingDuration(recordingDuration)}" else "Record")
    }
}
