/*
 * Checks SlotAllocator with a slot type that admits one owner at a time. Two allocations fill the
 * two-entry array, and a third doubles it to four entries. Freeing a slot resumes the continuation
 * parked on it, and later allocations fill the unused entry before reusing the freed slot.
 */
package flow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class SlotAllocatorTest {
    private class OneOwnerSlot : Slot() {
        var taken = false
        var waiter: Continuation<Unit>? = null

        /**
         * also yields the flag's old value before setting it, so the first call returns true and
         * every later call returns false until release.
         */
        override fun tryAllocate(allocator: SlotAllocator) = !taken.also { taken = true }

        override fun release(allocator: SlotAllocator): Array<Continuation<Unit>?> {
            taken = false
            // Hands the parked waiter back once and clears it, so a second release resumes
            // nothing.
            return arrayOf(waiter.also { waiter = null }, null)
        }
    }

    private class Allocator : SlotAllocator() {
        override fun newSlot(): Slot = OneOwnerSlot()
        override fun newSlotArray(): Array<Slot?> = arrayOfNulls(2)
    }

    @Test
    fun slotsAreHandedOutTheArrayDoublesWhenFullAndFreeingResumesTheWaiters() {
        val allocator = Allocator()
        val first = allocator.allocate()
        val second = allocator.allocate()
        assertNotSame(first, second)
        assertEquals(2, allocator.slots!!.size)
        allocator.allocate()
        assertEquals(4, allocator.slots!!.size)
        assertEquals(3, allocator.nSlots)

        var resumed = 0
        (second as OneOwnerSlot).waiter = Continuation(EmptyCoroutineContext) { resumed++ }
        allocator.free(second)
        assertEquals(1, resumed)
        assertEquals(2, allocator.nSlots)
        // The unused entry at index 3 is handed out before the freed slot at index 1 is reused, as
        // the next assert confirms.
        val fourth = allocator.allocate()
        assertTrue(allocator.slots!![3] === fourth)
        assertTrue(allocator.allocate() === second)
        // All four entries are filled here, so freeing each of them empties the allocator.
        allocator.slots!!.forEach { allocator.free(it!!) }
        assertEquals(0, allocator.nSlots)
        assertEquals(0, allocator.index)
    }
}
