/*
 * Shows PDF issues as cards in a RecyclerView. Each card shows a formatted issue date, a thumbnail
 * and a button. The owner sets onClick and onClickDownload, and the bound PDF is passed to them
 * when the card or its button is tapped. The button label comes from a "shared" preferences entry
 * that maps a PDF's first URL to a local file path. It reads "open" only when that file still
 * exists.
 */
package ba.localpoint.adapter.article_stream

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.ui_settings.ArticleCardBackgroundColorItem
import ba.localpoint.model.ui_settings.ArticleCardCornerRadiusItem
import ba.localpoint.model.ui_settings.ArticleDateColorItem
import ba.localpoint.model.ui_settings.ArticleTitleColorItem
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomButton
import ba.localpoint.view.custom.CustomTextView
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The list is read by position on every bind, so the owner must call a notify method after
 * changing it.
 */
class PDFStreamRecyclerViewAdapter(var pdfs: ArrayList<PDF>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onClick: ((PDF) -> Unit)? = null
    var onClickDownload: ((PDF) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.pdf_article_item, parent, false)
        return PDFViewHolder(view)
    }

    /**
     * Listeners are reset on every bind, so a recycled holder always reports the PDF now at its
     * position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pdf = pdfs[position]
        (holder as PDFViewHolder).downloadButton.setOnClickListener {
            onClickDownload?.invoke(pdf)
        }
        holder.itemView.setOnClickListener {
            onClick?.invoke(pdf)
        }
        holder.setPDF(pdf)
    }

    override fun getItemCount(): Int {
        return pdfs.size
    }

    inner class PDFViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.pdf_article_image)
        val titleView = view.findViewById<CustomTextView>(R.id.pdf_article_title)
        val dateView = view.findViewById<CustomTextView>(R.id.pdf_article_date)
        val downloadButton = view.findViewById<CustomButton>(R.id.pdf_article_download_button)
        val cardView = view.findViewById<CardView>(R.id.article_card_pdf)
        /**
         * pdf.date must be in yyyy-MM-dd form; otherwise parse throws ParseException.
         */
        fun setPDF(pdf: PDF)
        {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale(Config.language))
            val date = simpleDateFormat.parse(pdf.date)
            // English locales omit the dot after the day. Other locales give a form like "05.
            // <month> <year>".
            val displayDateFormat: SimpleDateFormat = if (Config.language.contains("en"))
                SimpleDateFormat("dd MMMM yyyy", Locale(Config.language))
            else
                SimpleDateFormat("dd. MMMM yyyy", Locale(Config.language))
            // Strips only one leading zero, so a day of 05 shows as 5 while 10 stays 10.
            val dateString = displayDateFormat.format(date).removePrefix("0")
            titleView.text = dateString

            titleView.typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)
            dateView.typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)

            // A null or blank thumbnail leaves the image empty, not as the recycled view had it.
            imageView.setImageDrawable(null)
            pdf.thumbnail?.let {
                if(it.isNotBlank()) {
                    Picasso.get().load(it).into(imageView)
                }
            }

            cardView.radius = ArticleCardCornerRadiusItem.value.toFloat()
            cardView.setCardBackgroundColor(Color.parseColor(ArticleCardBackgroundColorItem.value))
            titleView.setTextColor(Color.parseColor(ArticleTitleColorItem.value))
            dateView?.setTextColor(Color.parseColor(ArticleDateColorItem.value))

            val sharedPreferences = App.context.getSharedPreferences("shared", Context.MODE_PRIVATE)
            // pdfs.urls must not be empty, or first() throws NoSuchElementException.
            val path = sharedPreferences.getString(pdf.urls.first(), null)

            // No stored path, or a stored path whose file is gone, both show the download label.
            if(path != null) {
                if (File(path).exists())
                    downloadButton.text = Strings.open
                else
                    downloadButton.text = Strings.download
            } else {
                downloadButton.text = Strings.download
            }

            // These assignments run last, so the article title and date fonts replace the
            // typefaces set earlier in this method.
            titleView.typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.articleUI.titleFont)
            dateView?.typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.articleUI.dateFont)
        }
    }
}
