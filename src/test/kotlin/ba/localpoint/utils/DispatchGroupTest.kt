/*
 * Checks DispatchGroup's counting contract: a notify block runs at once on an idle group;
 * otherwise it runs only when leaves balance enters. A surplus leave must not run a finished block
 * again.
 */
package ba.localpoint.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class DispatchGroupTest {

    @Test
    fun notifyRunsAtOnceWhenNothingIsPendingAndOtherwiseAfterTheLastLeave() {
        val calls = arrayListOf<String>()
        val group = DispatchGroup()
        group.notify { calls.add("idle") }
        assertEquals(listOf("idle"), calls)

        group.enter()
        group.enter()
        group.notify { calls.add("done") }
        group.leave()
        assertEquals(listOf("idle"), calls)
        group.leave()
        assertEquals(listOf("idle", "done"), calls)

        group.leave()
        assertEquals(listOf("idle", "done"), calls)
    }
}
