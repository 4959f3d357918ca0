package com.brarolix.xin.root

import android.content.Context
import android.util.Log
import com.brarolix.xin.filter.DnsBlocklistUpdater
import com.brarolix.xin.filter.NativeFilter
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.withContext

/**
 * DNS 拦截层 —— 通过写入 /etc/hosts 拦截域名（需要 Root）
 *
 * 写入策略（按优先级）：
 *   1. Magisk systemless hosts 模块（Bind Mount）
 *   2. 直接 cp 到 /etc/hosts
 *   3. remount / 后写入
 *   4. remount /system 后写入
 *   每次写入后立即 grep 验证是否生效，无效则执行下一策略
 */
object RootBlocker {

    private const val TAG = "MissXin"

    private const val ETC_HOSTS = "/etc/hosts"

    // Magisk systemless hosts 模块路径（需在 Magisk 设置中开启 Systemless hosts）
    private const val MAGISK_HOSTS = "/data/adb/modules/hosts/system/etc/hosts"

    private const val MARK_BEGIN = "# Miss-Xin BEGIN"
    private const val MARK_END = "# Miss-Xin END"

    @Volatile
    var isApplying: Boolean = false

    // ── 公开 API ──────────────────────────────────────────────────────

    /**
     * 应用规则 —— 将全部域名写入 /etc/hosts
     */
    suspend fun apply(context: Context, onProgress: (String) -> Unit): Boolean =
        withContext(kotlinx.coroutines.Dispatchers.IO) {
        isApplying = true
        try {
            onProgress("加载规则中...")

            // 从 native 层生成完整规则
            val domainsText = NativeFilter.getAllDomains()
            val domains = domainsText.lines()
                .filter { it.isNotBlank() }
                .toMutableSet()

            // 叠加用户自定义黑名单
            val customRules = File(context.filesDir, "custom_rules.txt")
                .takeIf { it.exists() }?.readLines().orEmpty()
                .filter { it.isNotBlank() }
            // Only custom lines are trimmed. Native lines are kept as returned, apart from blank
            // ones.
            domains.addAll(customRules.map { it.trim() })

            // 叠加用户白名单（从黑名单中剔除）
            val customWhite = File(context.filesDir, "custom_rules_white.txt")
            // The whitelist runs after both sources are merged, so a domain in both lists is not
            // blocked.
            if (customWhite.exists()) {
                customWhite.readLines()
                    .filter { it.isNotBlank() }
                    .forEach { domains.remove(it.trim()) }
            }

            onProgress("写入 ${domains.size} 条规则...")

            // 生成 hosts 内容：固定头部 + Miss-Xin BEGIN/END 块
            // 这样每次都包含正确的系统条目（localhost 等），不依赖当前文件内容
            val hostsContent = buildString {
                // The localhost entries are rewritten each time, so the result does not depend on
                // the old file.
                append("127.0.0.1 localhost\n")
                append("::1 ip6-localhost\n")
                append("\n")
                append(buildHostsBlock(domains))
            }

            // 写入并激活
            writeAndActivate(context, hostsContent, onProgress)

            // The count is taken after whitelist removal, so it matches the number of lines in the
            // block.
            val count = domains.size
            onProgress("完成！$count 个域名已拦截（永久生效）")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Apply failed: ${e.message}")
            onProgress("写入失败：${e.message}")
            false
        } finally {
            isApplying = false
        }
    }

    /**
     * 移除规则 —— 用仅含系统基础条目的内容覆盖 hosts
     * 必须用与 apply() 相同的写入策略，确保系统分区也能真正清理
     */
    suspend fun remove(context: Context, onProgress: ((String) -> Unit)? = null): Boolean =
        withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Sharing the flag with apply means isApplied also reports true during removal.
            isApplying = true
            try {
                onProgress?.invoke("移除规则中...")
                val hostsContent = buildString {
                    append("127.0.0.1 localhost\n")
                    append("::1 ip6-localhost\n")
                }
                // Progress from the write strategies is ignored here. Only the start and end
                // messages reach the caller.
                writeAndActivate(context, hostsContent, {})
                onProgress?.invoke("已恢复默认，所有拦截规则已移除")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Remove failed: ${e.message}")
                false
            } finally {
                isApplying = false
            }
        }

    /**
     * 检测规则是否已生效（正在应用时直接视为已生效）
     */
    fun isApplied(): Boolean {
        // While apply or remove is running this reports true without reading the file, so callers
        // never see the half-written state.
        if (isApplying) return true
        return try {
            // 用 su 在 hosts 中查找 MARK_BEGIN
            val result = su("grep -c 'Miss-Xin BEGIN' /etc/hosts 2>/dev/null || echo 0").trim()
            result.toIntOrNull()?.let { it > 0 } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检测设备是否有 root 权限
     */
    suspend fun isRootAvailable(): Boolean =
        withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
                // After 8 seconds with no answer, such as a pending grant prompt, root counts as
                // unavailable and the process is destroyed.
                val done = process.waitFor(8, java.util.concurrent.TimeUnit.SECONDS)
                if (!done) { process.destroy(); return@withContext false }
                process.inputStream.bufferedReader().readText().contains("uid=0")
            } catch (e: Exception) {
                false
            }
        }

    // ── 内部实现 ──────────────────────────────────────────────────────

    /**
     * 汇总全部拦截域名：在线规则 + 内置 blocklist.txt + 用户自定义规则，再剔除内置白名单
     */
    private fun loadAllDomains(context: Context): Set<String> {
        // Insertion order is kept, so online rules come first, then built-in, then custom.
        val domains = LinkedHashSet<String>(200000)

        // 在线规则文件大于 10000 字节时才采用
        DnsBlocklistUpdater.getOnlineFile(context)
            .takeIf { it.exists() && it.length() > 10000L }
            ?.bufferedReader()
            ?.forEachLine { line ->
                val domain = line.trim().lowercase(Locale.ROOT)
                // A line without a dot is dropped. For example "localhost" is dropped and
                // "ads.example.com" is kept.
                if (domain.isNotEmpty() && domain.contains('.')) domains.add(domain)
            }

        try {
            context.assets.open("blocklist.txt").use { stream ->
                BufferedReader(InputStreamReader(stream)).forEachLine { line ->
                    parseDomain(line)?.let { domains.add(it) }
                }
            }
        } catch (e: Exception) {
            // 内置规则读取失败时忽略
        }

        try {
            File(context.filesDir, "custom_rules.txt")
                .takeIf { it.exists() }
                ?.bufferedReader()
                ?.forEachLine { parseDomain(it)?.let { domain -> domains.add(domain) } }
        } catch (e: Exception) {
            // 自定义规则读取失败时忽略
        }

        // The built-in whitelist is removed last, so it overrides all three sources.
        domains.removeAll(loadWhitelist(context))
        return domains
    }

    /**
     * 读取内置白名单 whitelist.txt（读取失败时返回已读到的部分）
     */
    private fun loadWhitelist(context: Context): Set<String> {
        val set = HashSet<String>()
        try {
            context.assets.open("whitelist.txt").use { stream ->
                BufferedReader(InputStreamReader(stream)).forEachLine { line ->
                    val domain = line.trim().lowercase(Locale.ROOT)
                    // Entries use the same normalisation as the online rules, so removeAll matches
                    // lowercased forms.
                    if (domain.isNotEmpty() && domain.contains('.')) set.add(domain)
                }
            }
        } catch (e: Exception) {
            // 白名单读取失败时忽略
        }
        return set
    }

    /**
     * 解析一行规则：支持纯域名行与 hosts 格式行（取第二列），
     * 跳过空行、注释与本地回环条目
     */
    private fun parseDomain(line: String): String? {
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("#") ||
            trimmed.startsWith("127.0.0.1") || trimmed.startsWith("::1")
        ) return null

        // A line with no whitespace is taken as the domain itself, lowercased.
        if (!trimmed.contains(' ') && !trimmed.contains('\t')) {
            val domain = trimmed.lowercase(Locale.ROOT)
            return if (domain.contains('.')) domain else null
        }

        val host = trimmed.split(Pattern.compile("\\s+")).getOrNull(1) ?: return null
        val domain = host.lowercase(Locale.ROOT)
        // "localhost" is rejected explicitly. Other single-label names fail the dot check.
        if (!domain.contains('.') || domain == "localhost") return null
        return domain
    }

    /**
     * 用 root 写入 hosts 并在 verifyApplied 通过后返回
     *
     * 策略按优先级尝试，每步后验证是否已生效：
     *   A. Magisk systemless hosts 模块（Bind Mount，持久化，需 Magisk 开启）
     *   B. 直接 cp 到 /etc/hosts（/etc 分区通常可写）
     *   C. mount -o rw,remount / 后写入（/ 分区可写但不推荐）
     *   D. remount /system 后写入（最后兜底）
     */
    private fun writeAndActivate(
        context: Context,
        hostsContent: String,
        onProgress: (String) -> Unit
    ) {
        // Write hosts content to a temp file using app's filesDir
        val hostsFile = File(context.filesDir, "hosts_new.txt")
        hostsFile.writeText(hostsContent, Charsets.UTF_8)
        val srcPath = hostsFile.absolutePath

        // ── 策略 A：Magisk systemless hosts 模块（Bind Mount，持久化）──
        su("mkdir -p /data/adb/modules/hosts/system/etc")
        su("cp '$srcPath' /data/adb/modules/hosts/system/etc/hosts && chmod 644 /data/adb/modules/hosts/system/etc/hosts")
        // The bind mount makes /etc/hosts show the module copy. cp and chmod must succeed first,
        // or an empty or stale file is mounted.
        su("mount --bind /data/adb/modules/hosts/system/etc/hosts /etc/hosts")
        // Every strategy is judged by /etc/hosts: a write with the rule block by its BEGIN marker,
        // a removal by the marker's absence.
        val verify = if (hostsContent.contains(MARK_BEGIN)) ::verifyApplied else ::verifyRemoved
        var applied = verify()
        if (applied) Log.d(TAG, "Strategy A (Magisk + bind mount) succeeded")

        // ── 策略 B：直接 cp 到 /etc/hosts（/etc 分区通常系统可写）──
        if (!applied) {
            su("cp '$srcPath' /etc/hosts && chmod 644 /etc/hosts")
            applied = verify()
            if (applied) Log.d(TAG, "Strategy B (direct write) succeeded")
        }

        // ── 策略 C：mount -o rw,remount / → cp（部分设备需要）──
        if (!applied) {
            // Commands are joined with ";", so cp runs even if the remount fails. Only
            // verifyApplied decides the outcome.
            su("mount -o rw,remount / 2>/dev/null; cp '$srcPath' /etc/hosts; chmod 644 /etc/hosts")
            applied = verify()
            if (applied) Log.d(TAG, "Strategy C (remount /) succeeded")
        }

        // ── 策略 D：mount /system rw → cp（最后兜底）──
        if (!applied) {
            // This writes /system/etc/hosts but the check reads /etc/hosts. It only passes where
            // both paths reach the same file.
            su("mount -o rw,remount /system 2>/dev/null; cp '$srcPath' /system/etc/hosts; chmod 644 /system/etc/hosts")
            applied = verify()
            if (applied) Log.d(TAG, "Strategy D (remount /system) succeeded")
        }

        // Clean up temp file
        hostsFile.delete()

        if (!applied) {
            throw Exception("写入失败\n请在 Magisk → 设置 → 开启「Systemless hosts」后重试")
        }
    }

    private fun buildHostsBlock(domains: Set<String>): String = buildString {
        append("$MARK_BEGIN\n")
        // Each domain maps to 0.0.0.0. The set has already removed duplicates, so each appears
        // once.
        domains.forEach { append("0.0.0.0 $it\n") }
        append("$MARK_END\n")
    }

    /**
     * 验证 /etc/hosts 是否已包含 Miss-Xin 规则块
     */
    private fun verifyApplied(): Boolean {
        // grep -c prints the match count but exits non-zero when it is 0, so "|| echo 0" can add a
        // second line. Output like "0\n0", or "" after a su timeout, fails toIntOrNull and counts
        // as not applied.
        val result = su("grep -c 'Miss-Xin BEGIN' /etc/hosts 2>/dev/null || echo 0").trim()
        return result.toIntOrNull()?.let { it > 0 } ?: false
    }

    /**
     * 验证 /etc/hosts 已不含 Miss-Xin 规则块（grep 须答出 0；su 无输出不算已移除）
     */
    private fun verifyRemoved(): Boolean =
        su("grep -c 'Miss-Xin BEGIN' /etc/hosts 2>/dev/null || echo 0").lines().first().trim() == "0"

    /**
     * 通过 su 执行 shell 命令，收集输出（10秒超时，防挂死）
     */
    private fun su(command: String): String {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            // On timeout the process is destroyed and "" is returned, the same as on an exception.
            // Callers cannot tell failure from empty output.
            val done = process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)
            if (!done) { process.destroy(); return "" }
            // destroy() on the finished process closes its input, output and error streams.
            process.inputStream.bufferedReader().readText().also { process.destroy() }
        } catch (e: Exception) {
            ""
        }
    }

}
