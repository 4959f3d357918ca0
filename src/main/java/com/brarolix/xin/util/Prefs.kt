/*
 * Keeps the app's settings and blocked-request counters in a preferences DataStore reached through
 * a Context extension. Setting setters are suspend functions. Every getter and both counter savers
 * block the calling thread with runBlocking. Reads take only the first snapshot of the data flow.
 * The daily count is stored together with a date string, so a count from another day reads as
 * zero.
 */
package com.brarolix.xin.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The delegate keeps one DataStore per process for this file name. A second DataStore on the same
 * file would fail, so all access goes through this property.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object Prefs {

    private val KEY_UPSTREAM_DNS   = stringPreferencesKey("upstream_dns")
    private val KEY_ROOT_MODE      = booleanPreferencesKey("root_mode")
    private val KEY_AUTO_START     = booleanPreferencesKey("auto_start")
    private val KEY_TOTAL_BLOCKED  = longPreferencesKey("total_blocked")
    private val KEY_TODAY_BLOCKED  = longPreferencesKey("today_blocked")
    private val KEY_TODAY_DATE     = stringPreferencesKey("today_date")

    // ── 协程挂起版本 ──

    suspend fun setUpstreamDns(context: Context, dns: String) {
        context.dataStore.edit { it[KEY_UPSTREAM_DNS] = dns }
    }

    suspend fun setRootMode(context: Context, enabled: Boolean) {
        context.dataStore.edit { it[KEY_ROOT_MODE] = enabled }
    }

    suspend fun setAutoStart(context: Context, enabled: Boolean) {
        context.dataStore.edit { it[KEY_AUTO_START] = enabled }
    }

    // ── 非挂起版本（阻塞调用）──

    fun getUpstreamDns(context: Context): String = runBlocking {
        // Blocks until DataStore emits its current snapshot, and falls back to this fixed address
        // when the key was never written.
        context.dataStore.data.first()[KEY_UPSTREAM_DNS] ?: "223.5.5.5"
    }

    fun isRootMode(context: Context): Boolean = runBlocking {
        context.dataStore.data.first()[KEY_ROOT_MODE] ?: false
    }

    fun isAutoStart(context: Context): Boolean = runBlocking {
        context.dataStore.data.first()[KEY_AUTO_START] ?: false
    }

    // ── 统计数据 ──

    fun getTotalBlocked(context: Context): Long = runBlocking {
        context.dataStore.data.first()[KEY_TOTAL_BLOCKED] ?: 0L
    }

    // Overwrites the stored value rather than adding to it, so callers must pass the running
    // total.
    fun saveTotalBlocked(context: Context, count: Long) = runBlocking {
        context.dataStore.edit { it[KEY_TOTAL_BLOCKED] = count }
    }

    fun getTodayBlocked(context: Context, today: String): Long = runBlocking {
        val p = context.dataStore.data.first()
        // If the stored date differs from the caller's today string, for example yesterday's, this
        // returns 0 but leaves the old count on disk until the next save.
        if ((p[KEY_TODAY_DATE] ?: "") == today)
            p[KEY_TODAY_BLOCKED] ?: 0L
        else
            0L
    }

    fun saveTodayBlocked(context: Context, count: Long, date: String) = runBlocking {
        // Count and date are written in one edit, so a reader never sees a new count paired with
        // an old date.
        context.dataStore.edit {
            it[KEY_TODAY_BLOCKED] = count
            it[KEY_TODAY_DATE]    = date
        }
    }
}
