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
    @Volatile private var isRunning = false
    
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
                // establish() returns null when the VPN permission was not granted.
                .establish() ?: throw IllegalStateException("VPN permission not granted")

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
        // A disconnect that ran before this thread started leaves nothing to forward.
        val vpnFd = vpnInterface?.fileDescriptor ?: return
        val vpnInput = SentryFileInputStream.Factory.create(FileInputStream(vpnFd), vpnFd)
        val vpnOutput = SentryFileOutputStream.Factory.create(FileOutputStream(vpnFd), vpnFd)
        // 32767 bytes is well above the 1400 MTU set in connect, so one packet always fits.
        val buffer = ByteBuffer.allocate(32767)

        // Datagram to our server
        val serverChannel = DatagramChannel.open()
        try {
            // Kept out of the tunnel, whose route to the server would otherwise take its packets.
            protect(serverChannel.socket())
            serverChannel.connect(InetSocketAddress(serverAddress, serverPort))
            // Non-blocking like the interface, so an idle server does not hold up outgoing packets.
            serverChannel.configureBlocking(false)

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
                // Both sides idle: waits a moment instead of spinning.
                if (length <= 0 && read <= 0) Thread.sleep(10)
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Packet forwarding error", e)
            // A failed loop takes the interface down, so traffic is not black-holed and a later
            // connect can start afresh; a loop ended by disconnect is already down.
            if (isRunning) disconnect()
        } finally {
            serverChannel.close()
        }
    }
    
    private fun disconnect() {
        // Cleared before closing so the forwarding loop exits at its next check.
        isRunning = false
        vpnInterface?.close()
        vpnInterface = null
        Log.i(TAG, "VPN disconnected")
        stopSelf()
    }
    
    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }
}
