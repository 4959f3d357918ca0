/*
 * Drives Home's auto-start switch, the settings dialog it opens, the boot broadcast and the
 * sponsor dialog under Robolectric. Results are checked through Prefs, ShadowDialog, ShadowToast
 * and the shadows of the activity and application. clearPrefs runs before each test and
 * settlePrefs after it, so each test starts from the same preferences and no preference write is
 * still pending when the test ends.
 */
package com.brarolix.xin.ui

import android.content.Intent
import android.net.VpnService
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import com.brarolix.xin.R
import com.brarolix.xin.clearPrefs
import com.brarolix.xin.idleMain
import com.brarolix.xin.openScreen
import com.brarolix.xin.settlePrefs
import com.brarolix.xin.service.DnsVpnService
import com.brarolix.xin.util.Prefs
import com.brarolix.xin.waitUntil
import com.brarolix.xin.withText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Home's auto-start switch and its settings dialog, the start at boot, and the sponsor dialog. */
@RunWith(RobolectricTestRunner::class)
class HomeExtrasTest {
    /**
     * The Robolectric application, used both for Prefs reads and writes and for sending the boot
     * broadcast.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun vpnModeWithoutAutoStart() { clearPrefs() }

    @After
    fun switchWritesDone() = settlePrefs()

    @Test
    fun autoStartSwitchStoresTheChoiceAndShowsItAgain() {
        val home = openScreen<HomeFragment>(R.id.nav_home)
        // The click stores the choice asynchronously, so the next line polls Prefs instead of
        // reading it once.
        home.binding!!.switchAutoStart.performClick()
        waitUntil { Prefs.isAutoStart(app) }
        // Turning auto-start on also shows the settings dialog, which is the latest dialog here.
        ShadowDialog.getLatestDialog().dismiss()
        // A second openScreen reads the switch state back, so the checked state shown must come
        // from the stored choice.
        assertTrue(openScreen<HomeFragment>(R.id.nav_home).binding!!.switchAutoStart.isChecked)
        // Clicking the first screen's switch again turns auto-start off; this is polled the same
        // way as the on case.
        home.binding!!.switchAutoStart.performClick()
        waitUntil { !Prefs.isAutoStart(app) }
    }

    @Test
    fun settingsDialogOpensAppDetailsAndBatteryOptimisation() {
        val home = openScreen<HomeFragment>(R.id.nav_home)
        // The activity's shadow records the intents that the dialog rows start.
        val started = shadowOf(home.requireActivity())
        home.binding!!.switchAutoStart.performClick()
        // idleMain runs the posted work, so the dialog exists before getLatestDialog reads it.
        idleMain()
        var dialog = ShadowDialog.getLatestDialog()
        (dialog.window!!.decorView.withText("应用详情")!!.parent as View).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.nextStartedActivity.action)

        // Off and then on again, which shows the settings dialog a second time after the first one
        // closed.
        home.binding!!.switchAutoStart.performClick()
        home.binding!!.switchAutoStart.performClick()
        idleMain()
        dialog = ShadowDialog.getLatestDialog()
        (dialog.window!!.decorView.withText("电池优化")!!.parent as View).performClick()
        // While the package is not ignoring battery optimisations, the row opens the system
        // request screen.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started.nextStartedActivity.action)
        // Once PowerManager reports the package as ignored, the same row only shows a toast and
        // starts nothing, so nextStartedActivity is null.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        (dialog.window!!.decorView.withText("电池优化")!!.parent as View).performClick()
        assertEquals("已设置为无限制，无需再次操作 ✓", ShadowToast.getTextOfLatestToast())
        assertNull(started.nextStartedActivity)

        // Here the close label itself takes the click, not its parent.
        dialog.window!!.decorView.withText("关闭")!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun bootStartsProtectionOnlyWithAutoStartVpnModeAndConsent() {
        // runBlocking lets the write finish before the broadcast is sent.
        runBlocking { Prefs.setAutoStart(app, true) }
        // A non-null prepare result means VPN consent is still missing, so the boot receiver must
        // start no service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertNull(shadowOf(app).nextStartedService)
        // A null result means consent is already given.
        ShadowVpnService.setPrepareResult(null)
        assertNull(VpnService.prepare(app))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        // With auto-start on, VPN mode and consent, boot starts DnsVpnService with ACTION_START.
        val start = shadowOf(app).nextStartedService
        assertEquals(DnsVpnService.ACTION_START, start.action)
        assertEquals(DnsVpnService::class.java.name, start.component!!.className)
        // In root mode the same boot broadcast starts nothing, even with auto-start on and consent
        // given.
        runBlocking { Prefs.setRootMode(app, true) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleMain()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun sponsorButtonShowsTheImageSquareAt85PercentOfTheWidth() {
        val home = openScreen<HomeFragment>(R.id.nav_home)
        home.binding!!.btnSponsor.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // For example, on a 1080-pixel-wide display the side is (1080 * 0.85).toInt() = 918, and
        // the window's width and height must both equal it.
        val side = (home.resources.displayMetrics.widthPixels * 0.85).toInt()
        assertEquals(side, dialog.window!!.attributes.width)
        assertEquals(side, dialog.window!!.attributes.height)
        // The image is the first child of the window's content frame; a non-null drawable shows
        // that an image was set.
        val content = dialog.window!!.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        assertNotNull((content.getChildAt(0) as ImageView).drawable)
    }
}
