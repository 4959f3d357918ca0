package flow

import kotlin.coroutines.Continuation

/** One slot of a [SlotAllocator]; the allocator's subclass says how a slot is taken and freed. */
abstract class Slot {
    /** Takes this slot for the allocator; false when it is in use. */
    abstract fun tryAllocate(allocator: SlotAllocator): Boolean

    /** Frees this slot and returns the continuations to resume (null entries are skipped). */
    abstract fun release(allocator: SlotAllocator): Array<Continuation<Unit>?>
}
