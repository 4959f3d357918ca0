/*
 * Exercises Home in root mode, where protection writes a marked block into the hosts file under
 * the directory that device returns. device(root = ...) is called mid-test to turn root access on
 * or off. The tests observe mode choice, the protection switch, restore and the status poll
 * through the binding, toasts, Prefs and the files. Before each test preferences are cleared and
 * NativeFilter's custom rules emptied, and after each test preference writes are settled.
 */
package com.brarolix.xin.ui

import android.view.View
import com.brarolix.xin.R
import com.brarolix.xin.clearPrefs
import com.brarolix.xin.device
import com.brarolix.xin.filter.NativeFilter
import com.brarolix.xin.openScreen
import com.brarolix.xin.settlePrefs
import com.brarolix.xin.service.DnsVpnService
import com.brarolix.xin.util.Prefs
import com.brarolix.xin.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Root mode on Home, against the su stand-in. */
@RunWith(RobolectricTestRunner::class)
class RootModeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun emptyRules() {
        clearPrefs()
        // Emptying the custom rules means only rules a test writes itself are in play.
        NativeFilter.loadCustomRules("", "")
    }

    @After
    fun modeWritesDone() = settlePrefs()

    private fun openInRootMode(): HomeFragment {
        // Root mode is stored before the screen opens, so Home starts in it.
        runBlocking { Prefs.setRootMode(app, true) }
        val home = openScreen<HomeFragment>(R.id.nav_home)
        // The status gains the root prefix only after the first poll has run, so callers get a
        // screen that is already polled.
        waitUntil { home.binding!!.tvStatus.text.startsWith("Root 防护") }
        return home
    }

    @Test
    fun choosingAModeNeedsRootForRootModeThenPollingShowsIt() {
        // Without root, choosing root mode shows a toast and stays in VPN mode; modeSwitching
        // false shows the switch has finished.
        device(root = false)
        val home = openScreen<HomeFragment>(R.id.nav_home)
        home.binding!!.layoutRootMode.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "未获取到 Root 权限，仍使用 VPN 模式" }
        assertFalse(Prefs.isRootMode(app))
        assertFalse(home.modeSwitching)

        device(root = true)
        // With root, and the VPN reported as running, choosing root mode first sends ACTION_STOP
        // to the service.
        DnsVpnService.isRunning = true
        home.binding!!.layoutRootMode.performClick()
        assertEquals(DnsVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        // Marking the service stopped lets the mode switch complete.
        DnsVpnService.isRunning = false
        waitUntil { home.binding!!.tvModeDesc.text == "Root · 修改系统 hosts 文件" }
        assertTrue(Prefs.isRootMode(app))
        assertFalse(home.modeSwitching)
        assertEquals(View.VISIBLE, home.binding!!.layoutRootActions.visibility)
        // The hosts file has no marked block yet, so the poll reports root protection as stopped.
        waitUntil { home.binding!!.tvStatus.text == "Root 防护已停止" }

        home.binding!!.layoutVpnMode.performClick()
        waitUntil { home.binding!!.tvModeDesc.text == "免 Root · VPN DNS 拦截" }
        assertFalse(Prefs.isRootMode(app))
        assertEquals(View.VISIBLE, home.binding!!.ivVpnCheck.visibility)
    }

    @Test
    fun switchOnWritesTheRulesFailsWithoutRootAndOffLeavesThem() {
        val root = device(root = true)
        File(app.filesDir, "custom_rules.txt").writeText("ads.example.com")
        val home = openInRootMode()
        val switch = home.binding!!.switchProtection
        switch.performClick()
        waitUntil { home.binding!!.tvStatus.text == "完成！1 个域名已拦截（永久生效）" }
        assertTrue(switch.isChecked && switch.isEnabled)
        assertTrue(File(root, "etc/hosts").readText().contains("0.0.0.0 ads.example.com\n"))

        // Switching off leaves the block in hosts, and the status points to the restore button.
        switch.performClick()
        waitUntil { home.binding!!.tvStatus.text == "规则已永久写入\n如需移除请点「恢复默认」" }
        assertTrue(File(root, "etc/hosts").readText().contains("# Miss-Xin BEGIN"))

        // Without root the write fails: the switch stays off but stays enabled, so it can be tried
        // again.
        device(root = false)
        switch.performClick()
        waitUntil { home.binding!!.tvStatus.text == "写入失败\n请确定已安装 Magisk 并授权本 App" }
        assertFalse(switch.isChecked)
        assertTrue(switch.isEnabled)
    }

    @Test
    fun restoreRewritesThePlainHostsFileAndTurnsTheSwitchOff() {
        val root = device(root = true)
        File(root, "etc").mkdirs()
        // A hosts file that already holds a marked block, so the screen opens with the switch on.
        File(root, "etc/hosts").writeText("# Miss-Xin BEGIN\n0.0.0.0 ads.example.com\n# Miss-Xin END\n")
        val home = openInRootMode()
        assertTrue(home.binding!!.switchProtection.isChecked)
        home.binding!!.btnRestore.performClick()
        waitUntil { home.binding!!.tvStatus.text == "已恢复默认，所有拦截规则已移除" }
        // Restore replaces the whole file with just the two localhost lines, dropping the block.
        assertEquals("127.0.0.1 localhost\n::1 ip6-localhost\n", File(root, "etc/hosts").readText())
        assertFalse(home.binding!!.switchProtection.isChecked)
    }

    @Test
    fun statusPollShowsWhetherTheHostsBlockIsActive() {
        val root = device(root = true)
        var home = openInRootMode()
        assertEquals("Root 防护已停止", home.binding!!.tvStatus.text)
        // In root mode the today and total counts show "--" instead of numbers.
        assertEquals("--", home.binding!!.tvTodayCount.text)
        // An empty marked block is enough to count as active; a freshly opened Home reads it.
        File(root, "etc/hosts").writeText("# Miss-Xin BEGIN\n# Miss-Xin END\n")
        home = openInRootMode()
        assertEquals("Root 防护中\n永久生效", home.binding!!.tvStatus.text)
        assertEquals("--", home.binding!!.tvTotalCount.text)
        assertTrue(home.binding!!.switchProtection.isChecked)
    }
}
