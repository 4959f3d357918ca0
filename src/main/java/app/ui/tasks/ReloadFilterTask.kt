/*
 * Reloads the fragment's filter, then refreshes the counts shown from it.
 */
package app.ui.tasks

import com.brarolix.xin.ui.RulesFragment

class ReloadFilterTask(private val fragment: RulesFragment) {
    suspend fun run() {
        fragment.filter.load()
        fragment.refreshCounts()
    }
}
