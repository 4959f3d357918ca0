/*
 * Refreshes HomeFragment status every 2000 ms while it stays resumed, skipping ticks during a
 * pending stop or mode switch.
 */
package app.ui.tasks

import com.brarolix.xin.ui.HomeFragment
import kotlinx.coroutines.delay

class PollVpnStatusTask(private val fragment: HomeFragment) {
    suspend fun run() {
        while (fragment.isResumed) {
            if (!fragment.pendingVpnStop && !fragment.modeSwitching) fragment.updateStatus()
            delay(2000)
        }
    }
}
