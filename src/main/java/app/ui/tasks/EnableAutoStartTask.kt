/*
 * Turns auto-start on by saving true through Prefs for the fragment's context.
 */
package app.ui.tasks

import com.brarolix.xin.ui.HomeFragment
import com.brarolix.xin.util.Prefs

class EnableAutoStartTask(private val fragment: HomeFragment) {
    suspend fun run() {
        Prefs.setAutoStart(fragment.requireContext(), true)
    }
}
