/*
 * Hands out Slot objects from a growable array, with a lock on the allocator guarding slots,
 * nSlots and index. allocate searches circularly from index for a slot whose tryAllocate accepts;
 * free releases it and resumes the returned continuations outside the lock.
 */
package flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

abstract class SlotAllocator {
    @JvmField
    var slots: Array<Slot?>? = null
    @JvmField
    var nSlots: Int = 0
    @JvmField
    var index: Int = 0

    abstract fun newSlot(): Slot
    abstract fun newSlotArray(): Array<Slot?>

    fun allocate(): Slot = synchronized(this) {
        var slots = this.slots
        if (slots == null) {
            slots = newSlotArray()
            this.slots = slots
        } else if (nSlots >= slots.size) {
            // Doubling keeps existing slots in place and leaves new entries null until newSlot
            // fills them.
            val newSize = slots.size * 2
            slots = slots.copyOf(newSize).also {
                this.slots = it
            }
        }
        var i = index
        var slot: Slot
        // Walk the ring from the last index until a slot accepts this allocator
        do {
            slot = slots[i] ?: newSlot().also { slots[i] = it }
            i++
            if (i >= slots.size) i = 0
        } while (!slot.tryAllocate(this))
        index = i
        nSlots++
        slot
    }

    fun free(slot: Slot) {
        val toResume: Array<Continuation<Unit>?>
        synchronized(this) {
            nSlots--
            if (nSlots == 0) index = 0 // reset initial index when last slot is freed
            toResume = slot.release(this)
        }
        // Resume waiters
        for (cont in toResume) {
            // Runs after the lock is released, so waiter code never executes while holding it.
            cont?.resume(Unit)
        }
    }
}
