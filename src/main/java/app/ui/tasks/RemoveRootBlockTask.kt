/*
 * Calls RootBlocker.remove with the fragment's context, sending reported messages to
 * HomeMessageAction(fragment, 0).
 */
package app.ui.tasks

import com.brarolix.xin.root.RootBlocker
import com.brarolix.xin.ui.HomeFragment

/** 通过 Root 移除已应用的规则（UI 层调用包装） */
class RemoveRootBlockTask(private val fragment: HomeFragment) {
    suspend fun run() = RootBlocker.remove(fragment.requireContext(), { HomeMessageAction(fragment, 0).invoke(it) })
}
