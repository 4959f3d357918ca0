/*
 * Checks Home in VPN mode: the protection switch starting and stopping DnsVpnService, the consent
 * request and its timeout, and the status poll's texts, counts and card colour. Tests set
 * DnsVpnService.isRunning and sessionBlocked directly, then use later to move the main looper's
 * clock so the screen's delayed checks run. Before each test preferences are cleared, the service
 * is marked stopped and prepare returns null, meaning consent is given; after each test the
 * service is marked stopped again.
 */
package com.brarolix.xin.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import com.brarolix.xin.R
import com.brarolix.xin.clearPrefs
import com.brarolix.xin.openScreen
import com.brarolix.xin.service.DnsVpnService
import com.brarolix.xin.util.BlockLog
import com.brarolix.xin.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** The protection switch and the status poll on Home in VPN mode. */
@RunWith(RobolectricTestRunner::class)
class VpnModeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun vpnMode() {
        clearPrefs()
        DnsVpnService.isRunning = false
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopped() {
        DnsVpnService.isRunning = false
    }

    /**
     * idleFor advances the main looper's clock and runs every task that falls due within the
     * duration, with no real waiting.
     */
    private fun later(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun switchOnStartsTheServiceAndWaitsForIt() {
        val home = openScreen<HomeFragment>(R.id.nav_home)
        val switch = home.binding!!.switchProtection
        switch.performClick()
        // Right after the click the screen shows the starting text and the progress bar; the
        // service is not yet marked running.
        assertEquals("正在启动 VPN...", home.binding!!.tvStatus.text)
        assertEquals(View.VISIBLE, home.binding!!.progressLoading.visibility)
        val start = shadowOf(app).nextStartedService
        assertEquals(DnsVpnService.ACTION_START, start.action)
        val before = switch.isChecked
        // A click while the start is still pending leaves the switch unchanged.
        switch.performClick()
        assertEquals(before, switch.isChecked)

        DnsVpnService.isRunning = true
        // Once the service reports running, the progress bar is gone within 500 ms, and 2 s later
        // the poll shows the running status.
        later(Duration.ofMillis(500))
        assertEquals(View.GONE, home.binding!!.progressLoading.visibility)
        later(Duration.ofSeconds(2))
        assertEquals("防护运行中", home.binding!!.tvStatus.text)
        assertTrue(switch.isChecked)

        // A click while the service runs sends ACTION_STOP.
        switch.performClick()
        assertEquals(DnsVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun consentIsAskedForAndAStartThatNeverComesTimesOut() {
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result makes the switch start the consent activity for a result.
        ShadowVpnService.setPrepareResult(consent)
        val home = openScreen<HomeFragment>(R.id.nav_home)
        home.binding!!.switchProtection.performClick()
        assertEquals(consent.action, shadowOf(home.requireActivity()).nextStartedActivityForResult.intent.action)
        // No result arrives and isRunning stays false, so after 30 s the start times out: the
        // switch is off and the progress bar hidden.
        later(Duration.ofSeconds(30))
        assertEquals("VPN 启动超时，请重试", home.binding!!.tvStatus.text)
        assertFalse(home.binding!!.switchProtection.isChecked)
        assertEquals(View.GONE, home.binding!!.progressLoading.visibility)
    }

    @Test
    fun statusPollShowsTheStateSessionAndLogCountsInTheCardColour() {
        BlockLog.clear()
        BlockLog.add("a.example.com", true)
        BlockLog.add("b.example.com", true)
        BlockLog.add("c.example.com", false)
        DnsVpnService.isRunning = true
        // The session text shows sessionBlocked (3), and the today count is 2 because only two of
        // the three entries were blocked.
        DnsVpnService.sessionBlocked = 3
        val home = openScreen<HomeFragment>(R.id.nav_home)
        val b = home.binding!!
        waitUntil { b.tvStatus.text == "防护运行中" }
        assertEquals("本次已拦截 3 个广告", b.tvBlockedCount.text)
        assertEquals("2", b.tvTodayCount.text)
        assertEquals(BlockLog.totalBlocked().toString(), b.tvTotalCount.text)
        assertEquals(0xFFFF8FAD.toInt(), b.cardStatus.cardBackgroundColor.defaultColor)

        // Within 2 s of stopping, the poll shows the stopped text and empties the session line;
        // the card colour is checked only after one more second.
        DnsVpnService.isRunning = false
        later(Duration.ofSeconds(2))
        assertEquals("防护已停止", b.tvStatus.text)
        assertEquals("", b.tvBlockedCount.text)
        later(Duration.ofSeconds(1))
        assertEquals(0xFFB0B0B0.toInt(), b.cardStatus.cardBackgroundColor.defaultColor)
    }
}
