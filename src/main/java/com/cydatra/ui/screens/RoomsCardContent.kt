/*
 * Draws a header row with a logo and a greeting for the current username on the left and a gear
 * button on the right. The username arrives as State, so a changed name recomposes the greeting.
 * The button only sets the caller's settings flag to true, so the dialog's visibility stays with
 * the caller.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cydatra.R
import com.cydatra.ui.components.tvFocusRing

@Composable
private fun RoomsCard(
    username: State<String>,
    showSettingsDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the logo and greeting whatever width the button leaves after it is
        // measured, so the button keeps its full size even with a long name.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the logo as decorative for accessibility, and Fit
            // scales it inside a 36 dp square without cropping.
            Image(painter = painterResource(id = R.drawable.tt_logo), contentDescription = null, modifier = Modifier.size(36.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(12.dp))
            Text("Welcome, ${username.value}!", style = MaterialTheme.typography.titleMedium)
        }
        // The button carries tvFocusRing with a 14 dp rounded shape, and a press only flips
        // showSettingsDialog, leaving any dialog display to whatever reads that flag.
        TextButton(
            onClick = { showSettingsDialog.value = true },
            modifier = Modifier.tvFocusRing(RoundedCornerShape(14.dp))
        ) { Text("⚙") }
    }
}
