/*
 * Holds a page's frames under its page number and takes the page size from the largest right and
 * bottom edges.
 */
package ba.localpoint.model.frames

data class FramePage(
    val frames: ArrayList<Frame>,
    val nr: Int)
{
    /**
     * Measures the given list, not this page's frames. first() throws if that list is empty.
     */
    fun getSize(allFrames: ArrayList<Frame>): Pair<Int, Int> {
        val w = allFrames.sortedByDescending { it.fields.right }.first().fields.right
        val h = allFrames.sortedByDescending { it.fields.bottom }.first().fields.bottom

        return Pair(w, h)
    }

    fun getSize(): Pair<Int, Int> {
        val w = frames.sortedByDescending { it.fields.right }.first().fields.right
        val h = frames.sortedByDescending { it.fields.bottom }.first().fields.bottom

        return Pair(w, h)
    }

}
