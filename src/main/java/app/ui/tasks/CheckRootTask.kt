package app.ui.tasks

import com.brarolix.xin.root.RootBlocker

/** 检测 Root 是否可用 */
class CheckRootTask {
    /**
     * Reports whether root access can be used, via RootBlocker.
     */
    suspend fun run() = RootBlocker.isRootAvailable()
}
