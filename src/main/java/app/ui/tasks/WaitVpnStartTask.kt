/*
 * Checks DnsVpnService.isRunning every 500 ms, up to 60 times (about 30 s), and clears the
 * pending-stop flag and loading indicator either way.
 */
package app.ui.tasks

import com.brarolix.xin.service.DnsVpnService
import com.brarolix.xin.ui.HomeFragment
import kotlinx.coroutines.delay

class WaitVpnStartTask(private val fragment: HomeFragment) {
    suspend fun run() {
        var n = 0
        while (n < 60) {
            delay(500)
            if (DnsVpnService.isRunning) {
                fragment.pendingVpnStop = false; fragment.setLoadingVisible(false)
                return
            }
            n++
        }
        fragment.pendingVpnStop = false; fragment.setLoadingVisible(false)
        // Rechecks once after the timeout; only a still-stopped service unchecks protection and
        // shows the timeout message.
        if (!DnsVpnService.isRunning) {
            fragment.setProtectionChecked(false)
            fragment.setStatusText("VPN 启动超时，请重试")
        }
    }
}
