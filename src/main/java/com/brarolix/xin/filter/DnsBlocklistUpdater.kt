/*
 * Downloads several blocklists in hosts format or plain-domain format and merges their domains
 * into one set without duplicates. It writes the set to a file in app storage, one domain per
 * line. needsUpdate judges that file's presence, size and age, and getOnlineFile gives readers the
 * same path. update runs on the IO dispatcher, reports progress through the callback, and moves on
 * to the next source when one fails.
 */
package com.brarolix.xin.filter

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DnsBlocklistUpdater {

    private const val TAG = "MissXin"

    private val SOURCES = listOf(
        // anti-AD
        "https://cdn.jsdelivr.net/gh/privacy-protection-tools/anti-AD@master/hosts.txt",
        // adrules.top
        "https://adrules.top/hosts.txt",
        // StevenBlack（jsdelivr 镜像）
        "https://cdn.jsdelivr.net/gh/StevenBlack/hosts@master/hosts",
    )

    private fun onlineFile(context: android.content.Context) =
        context.filesDir.resolve("blocklist_merged.txt")

    // ===== 行解析（兼容 hosts 格式 / 纯域名）=====
    private fun parseLine(line: String): String? {
        val t = line.trim()
        // Comments and loopback entries are dropped before any parsing.
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")
            || t.startsWith("127.0.0.1") || t.startsWith("::1")) return null
        return if (t.contains(" ") || t.contains("\t")) {
            // hosts 格式：0.0.0.0 domain.com 或 0 domain.com
            val domain = t.split(Regex("\\s+")).getOrNull(1)?.lowercase() ?: return null
            if (domain == "localhost" || domain.isEmpty()) null else domain
        } else {
            // 纯域名
            val domain = t.lowercase()
            if (domain.isEmpty() || !domain.contains('.')) null else domain
        }
    }

    // ===== 判断是否需要更新 =====
    fun needsUpdate(ctx: android.content.Context): Boolean {
        val online = onlineFile(ctx)
        // A refresh is due when the file is missing, under 10,000 bytes, or last modified more
        // than 24 hours ago.
        return !online.exists()
            || online.length() < 10_000
            || System.currentTimeMillis() - online.lastModified() > 24 * 60 * 60 * 1000L
    }

    fun getOnlineFile(ctx: android.content.Context) = onlineFile(ctx)

    // ===== 下载规则 =====
    suspend fun update(
        ctx: android.content.Context,
        onProgress: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        val allDomains = HashSet<String>(300_000)
        var anySuccess = false

        SOURCES.forEachIndexed { index, url ->
            try {
                onProgress("下载第 ${index + 1}/${SOURCES.size} 份规则...")
                Log.d(TAG, "Downloading from $url")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 60_000
                conn.setRequestProperty("User-Agent", "Miss-Xin/1.0")
                conn.inputStream.bufferedReader().forEachLine { line ->
                    parseLine(line)?.let { allDomains.add(it) }
                }
                // This is set only after a source is read to its end, but a read that throws
                // midway still leaves its already-parsed domains in the set.
                anySuccess = true
                Log.d(TAG, "Source $index done, total so far: ${allDomains.size}")
            } catch (e: Exception) {
                Log.w(TAG, "Failed $url: ${e.message}")
                onProgress("第 ${index + 1} 份下载失败，继续...")
            }
        }

        // The file is overwritten only if at least one source completed and 1,000 or more domains
        // were gathered; otherwise the old file stays in place and false is returned.
        if (anySuccess && allDomains.size >= 1_000) {
            // 写入文件（只写纯域名）
            val file = onlineFile(ctx)
            file.bufferedWriter().use { writer ->
                allDomains.forEach { writer.write(it); writer.newLine() }
            }
            val msg = "规则更新完成，共 ${allDomains.size} 条（含国内专属规则）"
            Log.d(TAG, msg)
            onProgress(msg)
            true
        } else {
            onProgress("下载失败，使用内置规则")
            false
        }
    }
}
