package ba.localpoint

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.view.article_stream.StreamActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches the app as its launcher does and starts the stream it hands on, showing its articles. */
fun startStream(): StreamActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val intent = generateSequence { shadowOf(main).nextStartedActivity }
        .first { it.component!!.className == StreamActivity::class.java.name }
    val stream = Robolectric.buildActivity(StreamActivity::class.java, Intent(intent)).setup().get()
    idleUntil { stream.drawerRow("Top News") != null && stream.shownTexts().size > 3 }
    return stream
}

fun StreamActivity.shownTexts() = findViewById<View>(R.id.stream_container).texts()

/** The list's rows, scrolled to one by one as a user does. */
fun RecyclerView.rows(): Sequence<View> = (0 until (adapter?.itemCount ?: 0)).asSequence().mapNotNull { i ->
    scrollToPosition(i)
    relayout()
    findViewHolderForAdapterPosition(i)?.itemView
}

/** The row whose first text is [title]. */
fun RecyclerView.row(title: String): View? = rows().firstOrNull { it.texts().firstOrNull() == title }

fun StreamActivity.drawerTitles() = findViewById<RecyclerView>(R.id.stream_drawer_list).rows().map { it.texts().first() }.toList()

fun StreamActivity.drawerRow(title: String): View? = findViewById<RecyclerView>(R.id.stream_drawer_list).row(title)

/** Lays the list out again in its place, as the next frame does. */
fun View.relayout() {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
}

/** A finger's slow upward swipe over the view. */
fun View.swipeUp() {
    val t = SystemClock.uptimeMillis()
    val x = width / 2f
    listOf(MotionEvent.ACTION_DOWN to 0.8f, MotionEvent.ACTION_MOVE to 0.6f, MotionEvent.ACTION_MOVE to 0.4f, MotionEvent.ACTION_UP to 0.4f)
        .forEachIndexed { i, (action, at) -> dispatchTouchEvent(MotionEvent.obtain(t, t + 500L * i, action, x, height * at, 0)) }
}

/** Taps the drawer's row with this title, as a user does. */
fun StreamActivity.pickTile(title: String) {
    idleUntil { drawerRow(title) != null }
    drawerRow(title)!!.performClick()
    idleUntil { true }
}

/** Turns the wheel to [to] as a user's swipe does, telling its listener. */
fun NumberPicker.turnTo(to: Int) {
    val from = value
    value = to
    shadowOf(this).onValueChangeListener?.onValueChange(this, from, to)
}

/** Opens the drawer tile's screen as the stream does, and returns it set up. */
fun <T : Activity> StreamActivity.openTile(title: String, type: Class<T>): T {
    pickTile(title)
    val intent = shadowOf(this).nextStartedActivity
    return Robolectric.buildActivity(type, intent).setup().get()
}
