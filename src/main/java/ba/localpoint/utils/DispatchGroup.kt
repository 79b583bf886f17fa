package ba.localpoint.utils

/**
 * Counts pending tasks, like a dispatch group on iOS: enter() before a task starts, leave() when it
 * finishes, and notify() runs its block once every entered task has left. A block given to notify
 * while nothing is pending runs at once, on the calling thread. Otherwise it runs inside the
 * leave() call that brings the count back to 0, so it comes on the thread of that call (the main
 * thread for the callers here, whose callbacks all arrive there). Each block runs only once.
 */
class DispatchGroup {

    private var count = 0
    private val blocks = arrayListOf<() -> Unit>()

    fun enter() {
        synchronized(this) {
            count++
        }
    }

    /**
     * A leave() without a matching enter() is ignored, so the count never drops below 0.
     */
    fun leave() {
        val ready = synchronized(this) {
            if (count > 0)
                count--
            takeBlocksIfDone()
        }
        ready.forEach { it() }
    }

    fun notify(block: () -> Unit) {
        val ready = synchronized(this) {
            blocks.add(block)
            takeBlocksIfDone()
        }
        ready.forEach { it() }
    }

    /**
     * Called while holding the lock; the blocks themselves run outside it, so a block may use the
     * group again.
     */
    private fun takeBlocksIfDone(): List<() -> Unit> {
        if (count != 0 || blocks.isEmpty())
            return emptyList()
        val ready = ArrayList(blocks)
        blocks.clear()
        return ready
    }
}
