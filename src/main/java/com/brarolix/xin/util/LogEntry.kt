/*
 * Holds one logged lookup and formats its time as hours, minutes and seconds in the device's
 * default time zone.
 */
package com.brarolix.xin.util

import java.util.Date

data class LogEntry(
    val timestamp: Long,
    val domain: String,
    val blocked: Boolean
) {
    fun getTime(): String {
        val sdf = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
