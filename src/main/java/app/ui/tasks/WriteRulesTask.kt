/*
 * Handles a protection switch change: switching on writes rules through ApplyRootBlockTask on the
 * IO dispatcher, switching off only tells the user the rules stay written. The switch is disabled
 * and pendingVpnStop is set for the whole run, so status polling leaves the text alone.
 */
package app.ui.tasks

import com.brarolix.xin.ui.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WriteRulesTask(
    private val fragment: HomeFragment,
    private val enable: Boolean
) {
    suspend fun run() {
        fragment.pendingVpnStop = true
        fragment.binding!!.switchProtection.isEnabled = false

        if (!enable) {
            fragment.setStatusText("规则已永久写入\n如需移除请点「恢复默认」")
        } else {
            fragment.setStatusText("正在写入规则...")
            fragment.setLoadingVisible(true)
            val ok = withContext(Dispatchers.IO) { ApplyRootBlockTask(fragment).run() }
            fragment.setLoadingVisible(false)

            // A false result from the write rolls the switch back to off.
            if (!ok) {
                fragment.setProtectionChecked(false)
                fragment.setStatusText("写入失败\n请确定已安装 Magisk 并授权本 App")
            }
        }

        fragment.binding!!.switchProtection.isEnabled = true
        fragment.pendingVpnStop = false
    }
}
