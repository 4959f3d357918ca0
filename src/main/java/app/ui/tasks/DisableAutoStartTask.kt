/*
 * Turns auto-start off by saving false through Prefs for the fragment's context.
 */
package app.ui.tasks

import com.brarolix.xin.ui.HomeFragment
import com.brarolix.xin.util.Prefs

class DisableAutoStartTask(private val fragment: HomeFragment) {
    suspend fun run() {
        Prefs.setAutoStart(fragment.requireContext(), false)
    }
}
