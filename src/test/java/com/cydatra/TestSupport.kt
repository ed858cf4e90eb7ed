/*
 * Helpers that let a blocking test thread wait on code that needs the Robolectric main looper: one
 * runs a suspend block elsewhere and pumps the looper, and the other polls a condition.
 */
package com.cydatra

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] off the main thread while the test thread keeps the main looper turning and the
 * Robolectric clock moving, so code that hops to Dispatchers.Main or waits on SystemClock finishes.
 */
fun <T> runWithMainLooper(stepMs: Long = 50, block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) {
        // Each round moves the paused clock forward by stepMs and runs whatever fell due, so a 500
        // ms wait inside block finishes after about ten rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(5)
    }
    return runBlocking { result.await() }
}

/** Polls [condition] with the main looper turning, failing after [timeoutMs] of real time. */
fun awaitTrue(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $message" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
