/*
 * Lets any object log to RemoteLogger in one call per level, tagged with the receiver's simple
 * class name.
 */
package com.cydatra.utils

// Extension functions to make logging easier
fun Any.logi(msg: String) {
    // Anonymous classes have no simple name, so their lines are tagged "App".
    RemoteLogger.log(this::class.simpleName ?: "App", "INFO", msg)
}

fun Any.loge(msg: String) {
    RemoteLogger.log(this::class.simpleName ?: "App", "ERROR", msg)
}

fun Any.logw(msg: String) {
    RemoteLogger.log(this::class.simpleName ?: "App", "WARN", msg)
}

fun Any.logd(msg: String) {
    RemoteLogger.log(this::class.simpleName ?: "App", "DEBUG", msg)
}
