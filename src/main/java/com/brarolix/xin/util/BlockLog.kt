/*
 * Keeps a bounded in-memory deque of domain lookups and a running blocked count, and mirrors both
 * to a text file in the app's files directory. init must run first: it sets the context and loads
 * the file, and until then add only updates memory. Each add cancels the pending save job and
 * launches a new one on the IO scope, so a save that has not started yet is dropped in favour of
 * the newer one. save rewrites the file as a count header followed by entries oldest first, in the
 * pipe format that parseLine reads back.
 */
package com.brarolix.xin.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Date
import java.util.Locale

/** 拦截日志：内存队列 + 文件持久化（防抖异步写） */
object BlockLog {
    private const val MAX_SIZE = 2000
    private const val FILE = "block_log.txt"

    private var appCtx: Context? = null
    @Volatile private var initialized = false
    private var saveJob: kotlinx.coroutines.Job? = null

    internal val entries = java.util.concurrent.ConcurrentLinkedDeque<LogEntry>()
    private val dayFmt = java.text.SimpleDateFormat("yyyyMMdd", Locale.getDefault())

    // 全局持久计数器：累计拦截数（不随日志清空/条数上限重置）
    private val totalBlockedCounter = java.util.concurrent.atomic.AtomicLong(0L)

    // 专用协程域
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 快速解析一行日志，返回 LogEntry 或 null（解析失败）。
     * 格式：timestamp|blockedFlag(1/0)|domain
     */
    fun parseLine(s: String): LogEntry? {
        // The limit of 3 keeps any later '|' inside the domain, so "1700|1|a|b" gives domain
        // "a|b". A bad timestamp becomes 0, and any flag other than "1" counts as not blocked.
        val parts = s.split("|", limit = 3)
        if (parts.size != 3) return null
        return LogEntry(
            timestamp = parts[0].toLongOrNull() ?: 0L,
            domain = parts[2],
            blocked = parts[1] == "1"
        )
    }

    /** 添加一条日志（异步防抖写文件），并自增全局计数器 */
    fun add(domain: String, blocked: Boolean) {
        // The oldest entry is dropped before appending, so a full deque of 2000 stays at 2000.
        if (entries.size >= MAX_SIZE) entries.pollFirst()
        entries.addLast(LogEntry(System.currentTimeMillis(), domain, blocked))

        // 仅拦截时自增全局持久计数
        if (blocked) totalBlockedCounter.incrementAndGet()

        // 取消上一次未完成的保存，异步写入文件
        val ctx = appCtx ?: return
        saveJob?.cancel()
        saveJob = scope.launch { save(ctx) }
    }

    /**
     * 清空日志并立即写文件。
     * 不清空全局拦截计数。
     */
    fun clear() {
        entries.clear()
        // Unlike add, this writes on the calling thread, and it touches no file before init has
        // set the context.
        appCtx?.let { save(it) }
    }

    /**
     * Entries are appended at the tail, so reversing returns them newest first.
     */
    fun getAll(): List<LogEntry> = entries.toList().reversed()

    /** 从文件加载日志 */
    fun init(context: Context) {
        appCtx = context.applicationContext
        // This check skips the lock once loading is done, but the context is still refreshed on
        // every call.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            try {
                val file = File(context.filesDir, FILE)
                if (!file.exists()) {
                    initialized = true
                    return
                }
                BufferedReader(InputStreamReader(file.inputStream(), Charsets.UTF_8), 8192).use { reader ->
                    var first = reader.readLine()
                    // 读取第一行可能是全局计数行 #TOTAL:N
                    if (first != null) {
                        if (first.startsWith("#TOTAL:")) {
                            // The header is only recognised on the first line; a malformed number
                            // resets the counter to 0.
                            val n = first.substring("#TOTAL:".length).toLongOrNull() ?: 0L
                            totalBlockedCounter.set(n)
                        } else {
                            // 不是计数行，按日志行处理
                            parseLine(first)?.let { entries.addLast(it) }
                        }
                        // 逐行读取剩余日志行
                        reader.forEachLine { line ->
                            parseLine(line)?.let { entries.addLast(it) }
                        }
                    }
                }
                // 保持上限
                while (entries.size > MAX_SIZE) entries.pollFirst()
            } catch (_: Exception) {}
            // This is set even when reading threw, so a bad file is not read again and the next
            // save overwrites it.
            initialized = true
        }
    }

    /** 将日志保存到文件（首行为全局计数行 #TOTAL:N） */
    @Synchronized
    fun save(context: Context) {
        try {
            val file = File(context.filesDir, FILE)
            // outputStream() truncates the file, so each save rewrites the count line and every
            // entry; saves run one at a time, so two never write the file at once.
            BufferedWriter(OutputStreamWriter(file.outputStream(), Charsets.UTF_8), 8192).use { writer ->
                // 写首行：全局累计拦截计数
                writer.write("#TOTAL:${totalBlockedCounter.get()}")
                writer.newLine()
                // The deque's iterator tolerates concurrent adds, so entries added during a write
                // may or may not be included.
                for (e in entries) {
                    writer.write("${e.timestamp}|${if (e.blocked) "1" else "0"}|${e.domain}")
                    writer.newLine()
                }
            }
        } catch (_: Exception) {}
    }

    /** 今日拦截数（只统计被拦截的条目） */
    fun todayBlockedCount(): Long {
        // Both dates use the same default-locale pattern, and only entries still in the deque are
        // counted, so cleared or trimmed ones drop out of today's figure.
        val today = dayFmt.format(Date())
        return entries.count { it.blocked && dayFmt.format(Date(it.timestamp)) == today }.toLong()
    }

    /** 获取全局累计拦截数（不随清空日志重置） */
    fun totalBlocked(): Long = totalBlockedCounter.get()
}
