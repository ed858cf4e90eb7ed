/*
 * Starts and stops the VPN service by sending it connect or disconnect intents, after
 * VpnService.prepare shows whether the user has granted VPN consent. isConnected records only what
 * this object last requested, not the service's actual state. Because of it, a repeated connect or
 * disconnect call does nothing.
 */
package com.cydatra.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import com.cydatra.services.HallelujahVpnService

object VpnManager {
    private const val TAG = "VpnManager"
    private var isConnected = false

    fun hasPermission(context: Context): Boolean {
        return VpnService.prepare(context) == null
    }

    fun requestPermission(
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // prepare returns a consent intent while permission is still needed and null once it is
        // granted, so the second branch connects at once.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            launcher.launch(intent)
        } else {
            connect(activity)
        }
    }

    fun connect(context: Context) {
        if (isConnected) return

        val intent = Intent(context, HallelujahVpnService::class.java).apply {
            action = HallelujahVpnService.ACTION_CONNECT
        }
        context.startService(intent)
        isConnected = true
        Log.i(TAG, "VPN connection initiated")
    }

    fun disconnect(context: Context) {
        if (!isConnected) return

        val intent = Intent(context, HallelujahVpnService::class.java).apply {
            action = HallelujahVpnService.ACTION_DISCONNECT
        }
        context.startService(intent)
        isConnected = false
        Log.i(TAG, "VPN disconnection initiated")
    }

    fun autoConnect(context: Context) {
        if (hasPermission(context)) {
            connect(context)
        }
    }
}
