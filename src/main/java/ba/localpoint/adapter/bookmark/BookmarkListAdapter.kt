/*
 * Shows a list of bookmarks in a RecyclerView, one inflated bookmark_item row per entry.
 * onBindViewHolder takes the bookmark at the position and hands it to the holder, which fills in
 * the date, page, edition title and thumbnail. It also wires the row tap to onClick and the remove
 * button to onRemoveBookmark. The list is a var, and getItemCount reads its size on each call, so
 * the owner can swap in a new list.
 */
package ba.localpoint.adapter.bookmark

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.R
import ba.localpoint.model.bookmark.Bookmark
import ba.localpoint.model.pdf.PDF
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomTextView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Locale

class BookmarkListAdapter(var bookmarks: List<Bookmark>,
                          val pdf: PDF,
                          val isFetchAll: Boolean,
                          private val onClick: (Bookmark) -> Unit,
                          private val onRemoveBookmark: (Bookmark) -> Unit) : RecyclerView.Adapter<BookmarkListAdapter.BookmarkViewHolder>() {

    /**
     * Looks up the row's child views once when the holder is created, so each bind only sets their
     * content.
     */
    inner class BookmarkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val bookmarkPdfImage: ImageView = view.findViewById(R.id.bookmark_pdf_image)
        private val bookmarkAddedDate: CustomTextView = view.findViewById(R.id.bookmark_added_date)
        private val bookmarkPageNumber: CustomTextView = view.findViewById(R.id.bookmark_page_number)
        private val removeBookmark: ImageButton = view.findViewById(R.id.remove_bookmark)
        private val bookmarkEdition: CustomTextView = view.findViewById(R.id.bookmark_pdf_edition)

        @SuppressLint("SetTextI18n")
        fun setBookmark(bookmark: Bookmark, onRemoveBookmark: (Bookmark) -> Unit) {
            // Built per bind with Config.language as locale, so month names follow the app
            // language. The pattern uses HH, a 24-hour clock.
            val df = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(Config.language))
            bookmarkAddedDate.text = df.format(bookmark.addedDate)
            // The stored page number gets 1 added for display, so a bookmark with pageNumber 0
            // shows as page 1.
            bookmarkPageNumber.text = Strings.page + " " + (bookmark.pageNumber + 1)
            val pdf = bookmark.pdf
            val thumbnail = pdf?.thumbnail
            // The title and image come from the linked PDF only when both it and its thumbnail are
            // non-null. An empty thumbnail string still sets the title but skips the Picasso load.
            if (pdf != null && thumbnail != null) {
                bookmarkEdition.text = pdf.title.toString()
                if (thumbnail.length > 0)
                    Picasso.get().load(thumbnail).into(bookmarkPdfImage)
            } else {
                // Fall back to the thumbnail stored with the bookmark itself
                val pdfThumbnail = bookmark.pdfThumbnail
                if (pdfThumbnail != null && pdfThumbnail.length > 0) {
                    Picasso.get().load(pdfThumbnail).into(bookmarkPdfImage)
                } else bookmarkPdfImage.setImageDrawable(null)

                // With no linked PDF, the title is cleared so a recycled row does not keep the
                // previous bookmark's edition name.
                bookmarkEdition.text = ""
            }

            // The listener is set again on every bind, so a recycled row removes the bookmark it
            // now shows.
            removeBookmark.setOnClickListener { onRemoveBookmark(bookmark) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bookmark_item, parent, false)
        return BookmarkViewHolder(view)
    }

    override fun getItemCount(): Int {
        return bookmarks.size
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val bookmark = bookmarks[position]
        holder.setBookmark(bookmark, onRemoveBookmark)
        // The lambda captures this bind's bookmark, so a recycled row reports its current entry on
        // tap.
        holder.itemView.setOnClickListener { onClick(bookmark) }
    }
}
