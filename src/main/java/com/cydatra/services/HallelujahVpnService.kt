package com.cydatra.services

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.cydatra.BuildConfig
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

class HallelujahVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var isRunning = false
    
    // Server endpoint
    private var serverAddress = BuildConfig.VPN_SERVER_ADDRESS
    private var serverPort = 51820
    
    companion object {
        const val TAG = "HallelujahVPN"
        const val ACTION_CONNECT = "com.cydatra.VPN_CONNECT"
        const val ACTION_DISCONNECT = "com.cydatra.VPN_DISCONNECT"
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
        }
        // After a system restart the intent is null and matches neither action, so the service
        // does not reconnect.
        return START_STICKY
    }
    
    private fun connect() {
        // Without this, repeated connect intents would start a second forwarding thread on the
        // same interface.
        if (isRunning) return

        try {
            // Build VPN interface routing multicast traffic and the server
            vpnInterface = Builder()
                .setSession("Hallelujah")
                .addAddress("10.0.0.2", 24)              // virtual IP on device
                .addRoute("239.0.0.0", 8)                 // route multicast
                .addRoute(serverAddress, 32)               // route to our server
                .setMtu(1400)
                .establish()

            isRunning = true
            Log.i(TAG, "VPN connected")

            // Forward packets in background
            Thread { forwardPackets() }.start()

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "VPN connection failed", e)
            // Closes any half-built interface and stops the service.
            disconnect()
        }
    }
    
    private fun forwardPackets() {
        val vpnFd = vpnInterface?.fileDescriptor!!
        val vpnInput = SentryFileInputStream.Factory.create(FileInputStream(vpnFd), vpnFd)
        val vpnOutput = SentryFileOutputStream.Factory.create(FileOutputStream(vpnFd), vpnFd)
        // 32767 bytes is well above the 1400 MTU set in connect, so one packet always fits.
        val buffer = ByteBuffer.allocate(32767)

        try {
            // Datagram to our server
            val serverChannel = DatagramChannel.open()
            serverChannel.connect(InetSocketAddress(serverAddress, serverPort))

            while (isRunning) {
                // Read outgoing packets from app traffic
                val length = vpnInput.read(buffer.array())
                if (length > 0) {
                    // The limit keeps the write to this packet's bytes.
                    buffer.limit(length)
                    serverChannel.write(buffer)
                    buffer.clear()
                }

                // Read incoming packets from server
                buffer.clear()
                val read = serverChannel.read(buffer)
                if (read > 0) {
                    buffer.flip()
                    vpnOutput.write(buffer.array(), 0, read)
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Packet forwarding error", e)
        }
    }
    
    private fun disconnect() {
        // Cleared before closing so the forwarding loop exits at its next check.
        isRunning = false
        vpnInterface?.close()
        vpnInterface = null
        android.util.Log.i(TAG, "VPN disconnected")
        stopSelf()
    }
    
    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }
}
