/*
 * Checks the comments flow that starts from an article page. The comments helper taps a page's
 * comment button, checks that the started intent targets CommentsActivity and builds that activity
 * from it. One test compares an article that has comments with one that shows the empty text and
 * hides the create button. The other fills the create form, checks that sending stays blocked
 * until an email is given, then taps send twice. It expects exactly one stored comment, which is
 * listed when the comments are opened again. Every test starts signed out.
 */
package ba.localpoint.view.comment

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.texts
import ba.localpoint.view.article.find
import ba.localpoint.view.article.openFromStream
import ba.localpoint.view.article.page
import ba.localpoint.view.login.signedOut
import backend.BackendStandIn
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class CommentsTest {

    @Before
    fun start() = signedOut()

    /** Opens the comments from the article's page, as its comments button does. */
    private fun comments(pager: AppCompatActivity, title: String): AppCompatActivity {
        // page(title) picks the pager page showing that title, so the title alone chooses which
        // article's comments are opened.
        pager.page(title).findViewById<View>(R.id.comment_fab).performClick()
        val intent = shadowOf(pager).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, intent.component!!.className)
        // The recorded intent is reused as it is, so CommentsActivity receives the article's
        // extras exactly as the button sent them.
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
    }

    private fun AppCompatActivity.list() = findViewById<RecyclerView>(R.id.comments_list)

    @Test
    fun listsTheArticlesCommentsOrTheEmptyTextAndHidesCreateWhenReadOnly() {
        val pager = openFromStream()
        val tram = comments(pager, "City council approves the new tram line")
        // Comments arrive from the backend asynchronously, so the test waits for one known comment
        // before checking the others.
        idleUntil { tram.list().texts().contains("Finally, we waited ten years for this.") }
        assertTrue(tram.list().texts().containsAll(listOf("Ana", "Who is going to pay for it?")))
        assertEquals(View.GONE, tram.findViewById<View>(R.id.no_comments_text).visibility)
        // isOrWillBeShown also counts a button that is still animating in as shown.
        assertTrue(tram.findViewById<FloatingActionButton>(R.id.create_comment_fab).isOrWillBeShown)

        // Moving the pager to item 1 brings the market article's page into view, so comments can
        // find it by title.
        pager.findViewById<ViewPager>(R.id.article_pager).currentItem = 1
        val market = comments(pager, "Old town market reopens")
        idleUntil { market.findViewById<View>(R.id.no_comments_text).visibility == View.VISIBLE }
        assertEquals(0, market.list().adapter!!.itemCount)
        // For this article the create button is hidden, as the test name's read-only case
        // requires.
        assertFalse(market.findViewById<FloatingActionButton>(R.id.create_comment_fab).isOrWillBeShown)
    }

    @Test
    fun sendNeedsAnEmailAndASentCommentIsListedWhenOpenedAgain() {
        val pager = openFromStream()
        val tram = comments(pager, "City council approves the new tram line")
        tram.findViewById<View>(R.id.create_comment_fab).performClick()
        val intent = shadowOf(tram).nextStartedActivity
        val create = Robolectric.buildActivity(CreateCommentActivity::class.java, intent).setup().get()
        // find collects the form's EditText fields in view order. Index 0 gets the name, 2 the
        // email and 3 the comment text; index 1 is left empty throughout.
        val fields = create.window.decorView.find(EditText::class.java)
        val menu = create.findViewById<Toolbar>(R.id.post_comment_toolbar).menu
        fields[0].setText("Lejla")
        fields[3].setText("Good news for the west side.")
        idleUntil { true }
        assertFalse(menu.findItem(R.id.send_comment).isEnabled)
        // A disabled menu item is not performed, so the call returns false and nothing is sent.
        assertFalse(menu.performIdentifierAction(R.id.send_comment, 0))

        fields[2].setText("lejla@example.com")
        // Filling the email field alone is enough to enable send, since the name and text are
        // already set.
        idleUntil { menu.findItem(R.id.send_comment).isEnabled }
        // The count is taken before sending, so the check below proves that exactly one comment
        // was added.
        val before = BackendStandIn.comments["101"]!!.size
        // A second tap before the answer sends nothing more.
        menu.performIdentifierAction(R.id.send_comment, 0)
        // The second tap comes before the first request has been answered.
        menu.performIdentifierAction(R.id.send_comment, 0)
        idleUntil { create.isFinishing }
        // The backend's list for article "101" must end with the text just sent.
        assertEquals("Good news for the west side.", BackendStandIn.comments["101"]!!.last().text)
        assertEquals(before + 1, BackendStandIn.comments["101"]!!.size)

        // Reopening from the same pager loads the comments again, so the new comment appears
        // together with its author's name.
        val again = comments(pager, "City council approves the new tram line")
        idleUntil { again.list().texts().contains("Good news for the west side.") }
        assertTrue(again.list().texts().contains("Lejla"))
    }
}
