package com.brarolix.xin.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.ui.tasks.CheckRootTask
import com.brarolix.xin.root.RootBlocker
import com.brarolix.xin.util.Prefs

/** Home 的模式切换：Root 模式（写 hosts）需要 root 权限，VPN 模式随时可用 */
object SystemHostsManager {

    /** Root 防护是否生效：hosts 中有 Miss-Xin 规则块 */
    fun isRootModeActive(): Boolean = RootBlocker.isApplied()

    /** 有 root 时保存为 Root 模式；没有时提示并留在 VPN 模式 */
    suspend fun enableRootMode(activity: Activity) {
        // Only the preference is saved here and hosts is not written, so the saved mode and
        // isRootModeActive() are separate states.
        if (CheckRootTask().run()) {
            Prefs.setRootMode(activity, true)
        } else {
            Toast.makeText(activity, "未获取到 Root 权限，仍使用 VPN 模式", Toast.LENGTH_SHORT).show()
        }
    }

    suspend fun disableRootMode(context: Context) = Prefs.setRootMode(context, false)
}
