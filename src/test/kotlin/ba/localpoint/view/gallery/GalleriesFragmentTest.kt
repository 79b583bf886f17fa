/*
 * Follows the photo galleries from the drawer tile through GalleryActivity to
 * GalleryImagesActivity. Each screen is built from the intent the previous one recorded. The test
 * checks the gallery titles, the grid's size, the tapped image's caption, and that the image pager
 * opens at the tapped position and turns to the next caption.
 */
package ba.localpoint.view.gallery

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.TestApp
import ba.localpoint.idleUntil
import ba.localpoint.model.gallery.GalleryItem
import ba.localpoint.pickTile
import ba.localpoint.shownTexts
import ba.localpoint.startStream
import ba.localpoint.texts
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class GalleriesFragmentTest {

    @Test
    fun theGalleryTileShowsTheGalleriesAndAGalleryOpensTheTappedImageWithItsCaption() {
        val stream = startStream()
        stream.pickTile("Photo galleries")
        idleUntil { stream.shownTexts().containsAll(listOf("Spring festival", "The derby in pictures")) }
        // The loading view must be gone once both galleries are shown.
        assertEquals(View.GONE, stream.findViewById<View>(R.id.galleries_loading).visibility)

        stream.findViewById<RecyclerView>(R.id.galleries_grid).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val galleryIntent = shadowOf(stream).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, galleryIntent.component!!.className)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, galleryIntent).setup().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.gallery_grid)
        // Both the count of 3 and a bound holder at position 1 are required before that row can be
        // tapped.
        idleUntil { grid.adapter!!.itemCount == 3 && grid.findViewHolderForAdapterPosition(1) != null }
        // The gallery activity's title is the name of the gallery tapped in the first grid.
        assertEquals("Spring festival", gallery.supportActionBar!!.title.toString())

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val imagesIntent = shadowOf(gallery).nextStartedActivity
        // The tapped image travels as the Parcelable "galleryItem" extra, and its caption matches
        // the tapped cell.
        assertEquals("The night market", imagesIntent.getParcelableExtra<GalleryItem>("galleryItem")!!.caption)
        val images = Robolectric.buildActivity(GalleryImagesActivity::class.java, imagesIntent).setup().get()
        idleUntil { images.window.decorView.texts().contains("The night market") }
        val pager = images.findViewById<AutoScrollViewPager>(R.id.gallery_view)
        // The pager opens at index 1, the tapped grid position, while holding all 3 images of the
        // gallery.
        assertEquals(1, pager.currentItem)
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        // Turning to item 2 must show that image's caption.
        idleUntil { images.window.decorView.texts().contains("Fireworks over the river") }
    }
}
