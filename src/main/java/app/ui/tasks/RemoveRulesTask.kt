/*
 * Removes the root-applied rules on the IO dispatcher behind a loading indicator, then unchecks
 * protection.
 */
package app.ui.tasks

import com.brarolix.xin.ui.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoveRulesTask(private val fragment: HomeFragment) {
    suspend fun run() {
        // Set first so PollVpnStatusTask skips status refreshes until removal finishes.
        fragment.pendingVpnStop = true
        fragment.setLoadingVisible(true)
        fragment.setStatusText("正在移除规则...")
        withContext(Dispatchers.IO) { RemoveRootBlockTask(fragment).run() }
        fragment.setLoadingVisible(false)
        fragment.setProtectionChecked(false)
        fragment.pendingVpnStop = false
    }
}
