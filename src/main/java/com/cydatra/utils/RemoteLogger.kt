/*
 * Mirrors each log line to Logcat and queues it, then posts queued lines in batches as JSON to a
 * server. init stores the base URL and starts a loop that drains the queue every five seconds. log
 * also drains the queue as soon as 50 lines are waiting. Draining happens on the calling thread,
 * and the POST runs in a coroutine on the IO dispatcher. A failed send is only logged locally, and
 * its lines are not queued again.
 */
package com.cydatra.utils

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object RemoteLogger {
    private var serverUrl: String = ""
    private val buffer = ConcurrentLinkedQueue<String>()
    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the periodic loop or other
     * sends.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun init(context: Context, url: String) {
        serverUrl = url
        // Send logs every 5 seconds
        scope.launch {
            while (isActive) {
                delay(5000)
                flush()
            }
        }
    }

    fun log(tag: String, level: String, message: String) {
        Log.println(when (level) {
            "ERROR" -> Log.ERROR
            "WARN" -> Log.WARN
            "DEBUG" -> Log.DEBUG
            else -> Log.INFO
        }, tag, message)
        // The level string is stored as given, so "VERBOSE" is written to Logcat at INFO but is
        // still sent with level "VERBOSE".
        buffer.offer("[$level] [$tag] $message")

        if (buffer.size >= 50) {
            flush()
        }
    }

    private fun flush() {
        if (buffer.isEmpty()) return

        val logs = mutableListOf<String>()
        // Lines are copied out before the coroutine starts, so new lines can be queued while the
        // POST runs.
        while (buffer.isNotEmpty()) {
            buffer.poll()?.let { logs.add(it) }
        }

        scope.launch {
            try {
                val url = URL("$serverUrl/api/logs/client")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 5000

                val body = JSONObject().apply {
                    put("source", "android")
                    put("logs", JSONArray().apply {
                        logs.forEach { msg ->
                            // The level is the first bracketed word of the queued line.
                            put(JSONObject().put("message", msg).put("level", msg.substringAfter('[').substringBefore(']')))
                        }
                    })
                }

                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                conn.responseCode // trigger the request
                conn.disconnect()
            } catch (e: Exception) {
                Log.e("RemoteLogger", "Failed to send logs", e)
            }
        }
    }
}
