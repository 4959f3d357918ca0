/*
 * Runs RootBlocker against a folder that device() empties and marks as rooted or not, so the hosts
 * file is written to that folder's etc/hosts. The first test takes rules from three places: the
 * rules loaded into NativeFilter, the custom rules file and the custom whitelist file.
 */
package com.brarolix.xin.root

import com.brarolix.xin.device
import com.brarolix.xin.filter.NativeFilter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** RootBlocker against the su stand-in, whose folder stands for the device's root. */
@RunWith(RobolectricTestRunner::class)
class RootBlockerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messages = mutableListOf<String>()

    @Test
    fun applyMergesTheRulesLessTheWhitelistAndRemoveRestoresThePlainFile() = runBlocking {
        val root = device(root = true)
        NativeFilter.loadCustomRules("native.example.com\nboth.example.com", "")
        File(context.filesDir, "custom_rules.txt").writeText(" custom.example.com \nboth.example.com\n\nwhite.example.com")
        File(context.filesDir, "custom_rules_white.txt").writeText("white.example.com\n")
        assertTrue(RootBlocker.isRootAvailable())
        assertTrue(RootBlocker.apply(context) { messages += it })
        val hosts = File(root, "etc/hosts").readLines()
        assertEquals(listOf("127.0.0.1 localhost", "::1 ip6-localhost", "", "# Miss-Xin BEGIN"), hosts.take(4))
        assertEquals("# Miss-Xin END", hosts.last())
        // The three names from the native and custom rules appear trimmed and once each between
        // the marker lines; white.example.com is left out because the whitelist names it.
        assertEquals(setOf("0.0.0.0 native.example.com", "0.0.0.0 both.example.com", "0.0.0.0 custom.example.com"),
            hosts.subList(4, hosts.size - 1).toSet())
        assertEquals("完成！3 个域名已拦截（永久生效）", messages.last())
        assertTrue(RootBlocker.isApplied())

        assertTrue(RootBlocker.remove(context) { messages += it })
        // The folder started empty, so after removal only the two plain lines written by
        // RootBlocker remain.
        assertEquals("127.0.0.1 localhost\n::1 ip6-localhost\n", File(root, "etc/hosts").readText())
        assertEquals("已恢复默认，所有拦截规则已移除", messages.last())
        assertFalse(RootBlocker.isApplied())
    }

    @Test
    fun withoutRootNothingIsWrittenAndBothFail() = runBlocking {
        val root = device(root = false)
        assertFalse(RootBlocker.isRootAvailable())
        assertFalse(RootBlocker.apply(context) { messages += it })
        assertTrue(messages.last().startsWith("写入失败："))
        assertFalse(RootBlocker.remove(context) { messages += it })
        // Without root, no etc/hosts is created at all.
        assertFalse(File(root, "etc/hosts").exists())
        assertFalse(RootBlocker.isApplied())
    }
}
