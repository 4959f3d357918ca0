/*
 * Wraps the NativeFilter engine with the user's own block list and allow list, each stored in a
 * text file in app storage. load sends both files to NativeFilter and mirrors their entries in
 * local sets. Each add or remove method updates the set, NativeFilter and the file together.
 * isBlocked returns false until load has finished.
 */
package com.brarolix.xin.filter

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DnsFilter(private val context: android.content.Context) {

    private val customBlack = HashSet<String>()
    private val customWhite = HashSet<String>()
    private var isLoaded = false

    companion object {
        private const val TAG = "MissXin"
    }

    fun isBlocked(domain: String): Boolean = isLoaded && NativeFilter.isBlocked(domain)

    fun getBlockedCount(): Int = NativeFilter.getRuleCount()

    suspend fun load(): Int = withContext(Dispatchers.IO) {
        // Load custom rules and send to SO
        val customBlackText = loadFile("custom_rules.txt")
        val customWhiteText = loadFile("custom_rules_white.txt")
        NativeFilter.loadCustomRules(customBlackText, customWhiteText)

        // Track custom entries
        customBlack.clear()
        // Entries are trimmed and blank lines are skipped, so each set holds one rule per
        // non-blank line.
        customWhiteText.lines().filter { it.isNotBlank() }.forEach { customWhite.add(it.trim()) }
        customBlackText.lines().filter { it.isNotBlank() }.forEach { customBlack.add(it.trim()) }

        isLoaded = true
        Log.d(TAG, "DnsFilter ready: ${NativeFilter.getRuleCount()} rules in SO")
    }

    /**
     * A missing file or any read error gives an empty string, so a fresh install loads with no
     * custom rules.
     */
    private fun loadFile(name: String): String {
        return try {
            val file = context.filesDir.resolve(name)
            if (file.exists()) file.readText(Charsets.UTF_8) else ""
        } catch (e: Exception) { "" }
    }

    private fun save(name: String, set: HashSet<String>) {
        try {
            // The whole file is rewritten from the set, one rule per line. A write error is
            // ignored, so the set and NativeFilter keep the change while the file does not.
            context.filesDir.resolve(name).writeText(set.joinToString("\n"), Charsets.UTF_8)
        } catch (e: Exception) {}
    }

    fun addCustomRule(domain: String) {
        // Rules are lowercased and trimmed so that adding, removing and storing all work on the
        // same form.
        val d = domain.lowercase().trim()
        // A filter that was never loaded starts from the file, so saving keeps the rules on it.
        if (!isLoaded) loadFile("custom_rules.txt").lines().filter { it.isNotBlank() }.forEach { customBlack.add(it.trim()) }
        customBlack.add(d)
        NativeFilter.addRule(d, false)
        save("custom_rules.txt", customBlack)
    }

    fun removeCustomRule(domain: String) {
        val d = domain.lowercase().trim()
        customBlack.remove(d)
        NativeFilter.removeRule(d, false)
        save("custom_rules.txt", customBlack)
    }

    fun addWhitelistRule(domain: String) {
        val d = domain.lowercase().trim()
        customWhite.add(d)
        NativeFilter.addRule(d, true)
        save("custom_rules_white.txt", customWhite)
    }

    fun getCustomRules(): List<String> = customBlack.toList().sorted()
    fun getWhitelistRules(): List<String> = customWhite.toList().sorted()
    fun getWhitelistCount(): Int = NativeFilter.getWhitelistCount()
}
