/*
 * Checks BlockLog's persistence in block_log.txt, the cap on its entries, its running total, and a
 * clear racing a save on another thread. freshInit resets the private initialized flag by
 * reflection and empties entries, so init reloads from the file as a new process would.
 */
package com.brarolix.xin.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BlockLogTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Forgets what this process loaded, as a new process would. */
    private fun freshInit() {
        BlockLog::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        BlockLog.entries.clear()
        BlockLog.init(context)
    }

    @Test
    fun entriesAndTotalSurviveASaveTheCapDropsTheOldestAndTodayCountsTodaysBlocks() {
        // 24 hours earlier, so this blocked entry does not count as today.
        val yesterday = System.currentTimeMillis() - 86_400_000L
        val now = System.currentTimeMillis()
        File(context.filesDir, "block_log.txt")
            .writeText("#TOTAL:7\n$yesterday|1|old.example\nbroken line\n$now|1|x|y.example\n$now|0|c.example\n")
        freshInit()
        val loaded = listOf("c.example", "x|y.example", "old.example")
        assertEquals(loaded, BlockLog.getAll().map { it.domain })
        assertEquals(7, BlockLog.totalBlocked())
        assertEquals(1, BlockLog.todayBlockedCount())
        // A save followed by a reload gives the same entries and total.
        BlockLog.save(context)
        freshInit()
        assertEquals(loaded, BlockLog.getAll().map { it.domain })
        assertEquals(7, BlockLog.totalBlocked())

        // A blocked add raises the loaded total from 7 to 8.
        BlockLog.add("z.example", true)
        assertEquals(8, BlockLog.totalBlocked())
        // After 2000 more adds the list holds exactly 2000: the four older entries are dropped and
        // d0.example, the oldest kept, is last.
        repeat(2000) { BlockLog.add("d$it.example", false) }
        assertEquals(2000, BlockLog.getAll().size)
        assertEquals("d0.example", BlockLog.getAll().last().domain)
    }

    @Test
    fun aClearDuringABackgroundSaveLeavesOnlyTheCountLine() {
        freshInit()
        // 200,000 entries make the save long enough for a clear to land in the middle of the
        // write.
        repeat(200_000) { BlockLog.entries.addLast(LogEntry(1L, "logged-while-saving-$it.example.com", false)) }
        val file = File(context.filesDir, "block_log.txt")
        val saving = thread { BlockLog.save(context) }
        // Waiting until the file passes 100,000 bytes ensures the save is under way when clear
        // runs.
        while (file.length() < 100_000) Thread.yield()
        BlockLog.clear()
        saving.join()
        // After the save finishes, only the total line remains, so the clear outlasts the save
        // that was in progress.
        assertEquals("#TOTAL:${BlockLog.totalBlocked()}\n", file.readText())
    }
}
