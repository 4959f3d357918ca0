/*
 * Checks the log screen against three BlockLog entries added before each test: two blocked and one
 * allowed. The tests exercise the RecyclerView rows, the count label, the filter chips, the clear
 * button and each row's blacklist and whitelist buttons. Rule files are read back from the app's
 * files directory, and the rules screen's counts are checked afterwards.
 */
package com.brarolix.xin.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarolix.xin.R
import com.brarolix.xin.openScreen
import com.brarolix.xin.util.BlockLog
import com.brarolix.xin.view
import com.brarolix.xin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogFragmentTest {
    /**
     * Set in logThreeQueries, after the log has been filled.
     */
    private lateinit var fragment: LogFragment
    /**
     * These getters look the views up on every read, so polling loops always see the current
     * state.
     */
    private val list get() = fragment.requireView().view<RecyclerView>(R.id.recycler_log)
    private val count get() = fragment.requireView().view<TextView>(R.id.tv_log_count).text.toString()

    @Before
    fun logThreeQueries() {
        // BlockLog is process-wide static state, so it is emptied first to keep the counts at
        // exactly three.
        BlockLog.clear()
        BlockLog.add("ads.example.com", true)
        BlockLog.add("news.example.org", false)
        BlockLog.add("track.example.net", true)
        fragment = openScreen(R.id.nav_log)
        // The list fills asynchronously, so the test waits for all three rows.
        waitUntil { list.adapter!!.itemCount == 3 }
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, and the
     * !! then fails the test.
     */
    private fun rowText(position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.view<TextView>(id).text.toString()

    @Test
    fun showsTheLogNewestFirst() {
        // Newest first: track.example.net, added last and blocked, is row 0, and news.example.org,
        // which was allowed, is row 1.
        assertEquals("3 条记录", count)
        assertEquals("track.example.net", rowText(0, R.id.tv_domain))
        assertEquals("已拦截", rowText(0, R.id.tv_result))
        assertEquals("已放行", rowText(1, R.id.tv_result))
    }

    @Test
    fun chipsFilterBlockedAndAllowed() {
        fragment.requireView().view<View>(R.id.chip_allowed).performClick()
        // The allowed chip leaves only news.example.org.
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals("news.example.org", rowText(0, R.id.tv_domain))
        assertEquals("1 条记录", count)
        fragment.requireView().view<View>(R.id.chip_blocked).performClick()
        // The blocked chip shows ads and track, so 2.
        waitUntil { count == "2 条记录" }
        fragment.requireView().view<View>(R.id.chip_all).performClick()
        waitUntil { count == "3 条记录" }
    }

    @Test
    fun clearEmptiesTheLogButKeepsTheTotal() {
        // The running total is kept apart from the entries, so clearing the list must leave it
        // unchanged.
        val total = BlockLog.totalBlocked()
        fragment.requireView().view<View>(R.id.btn_clear).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }
        assertEquals("0 条记录", count)
        assertEquals(total, BlockLog.totalBlocked())
    }

    @Test
    fun rowActionsAddToTheBlacklistAndWhitelist() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // An existing rule shows that the add keeps the file's lines instead of overwriting them.
        File(files, "custom_rules.txt").writeText("kept.example.com")
        // Row 1 is news.example.org.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        row.view<View>(R.id.btn_add_black).performClick()
        row.view<View>(R.id.btn_add_white).performClick()
        row.view<View>(R.id.btn_add_white).performClick()
        // The blacklist is compared as a set, so line order does not matter. The whitelist is
        // compared as a list, so the second whitelist click must not add a duplicate.
        assertEquals(setOf("kept.example.com", "news.example.org"), File(files, "custom_rules.txt").readLines().toSet())
        assertEquals(listOf("news.example.org"), File(files, "custom_rules_white.txt").readLines())
        val rules = openScreen<RulesFragment>(R.id.nav_rules)
        // The rules screen reads the same files: two blacklist rules and one whitelist rule.
        waitUntil { rules.binding.tvCustomBlackCount.text == "2 条" }
        assertEquals("1 条", rules.binding.tvWhitelistCount.text)
    }
}
