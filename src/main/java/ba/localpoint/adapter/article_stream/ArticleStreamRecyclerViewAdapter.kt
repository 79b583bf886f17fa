/*
 * Feeds a RecyclerView from a mixed list of stream items (articles, ad rotators, ad banners and
 * PDFs), giving each kind its own layout and holder. getItemViewType turns each item into an
 * integer, onCreateViewHolder inflates the layout and holder for that integer, and
 * onBindViewHolder casts the item back and fills the holder, routing clicks to nullable callbacks
 * the caller sets. All article holders share a base class that formats the date, picks an image
 * URL and applies colours and fonts read from settings objects. Ad rotator holders fetch their
 * content asynchronously, then size or hide themselves, and their auto-scroll follows window
 * attach and detach.
 */
package ba.localpoint.adapter.article_stream

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.ad_rotator.AdRotatorPagerAdapter
import ba.localpoint.model.ad_rotator.AdRotator
import ba.localpoint.model.article.Article
import ba.localpoint.model.article.ArticleStreamItem
import ba.localpoint.model.article_ad_banner.ArticleAdBannerItem
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.ui_settings.ArticleCardBackgroundColorItem
import ba.localpoint.model.ui_settings.ArticleCardCornerRadiusItem
import ba.localpoint.model.ui_settings.ArticleDateColorItem
import ba.localpoint.model.ui_settings.ArticleDescriptionColorItem
import ba.localpoint.model.ui_settings.ArticleTitleColorItem
import ba.localpoint.repository.AdRotatorRepository
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.dpToPixels
import ba.localpoint.view.custom.BgColorTextView
import ba.localpoint.view.custom.CustomTextView
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * fm is nullable, but it must be non-null whenever items contains an AdRotator, because the
 * rotator holder is built with fm!! and would throw otherwise.
 */
class ArticleStreamRecyclerViewAdapter(
    var items: ArrayList<ArticleStreamItem>,
    private val fm: FragmentManager?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the clicked article plus every Article in items in list order, with ad and PDF
     * items left out; while it is null, a click does nothing.
     */
    var onClick: ((Article, ArrayList<Article>) -> Unit)? = null
    var onClickAdBanner: ((ArticleAdBannerItem) -> Unit)? = null
    var onClickAdEpaper: ((PDF) -> Unit)? = null
    /**
     * These integers are the view types returned by getItemViewType and matched in
     * onCreateViewHolder; an article's own ui value is parsed into one of them, so the numbers
     * must match what articles carry.
     */
    enum class ArticleViewHolderType(val value: Int) {
        SIMPLE(0),
        TITLE_AFTER_IMAGE(1),
        TITLE_BEFORE_IMAGE(2),
        TITLE_OVER_IMAGE(3),
        VIDEO(4),
        AD_ROTATOR(6),
        AD_BANNER(8),
        PDF(7)
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        if (item is Article) {
            // The article's ui value is parsed as an int, so a value of "3" selects
            // TITLE_OVER_IMAGE, and a non-numeric value throws NumberFormatException.
            return Integer.parseInt(item.ui.value)
        }
        else if (item is AdRotator) {
            return ArticleViewHolderType.AD_ROTATOR.value
        }
        else if (item is ArticleAdBannerItem) {
            return ArticleViewHolderType.AD_BANNER.value
        }
        else if (item is PDF) {
            return ArticleViewHolderType.PDF.value
        }
        // Any item of another class falls back to the simple article layout.
        return ArticleViewHolderType.SIMPLE.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            RecyclerView.ViewHolder {
        return when (viewType) {
            ArticleViewHolderType.SIMPLE.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_article_item, parent, false)
                SimpleArticleViewHolder(view)
            }
            ArticleViewHolderType.TITLE_BEFORE_IMAGE.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.title_before_image_article_item, parent, false)
                TitleBeforeImageArticleViewHolder(view)
            }
            ArticleViewHolderType.TITLE_AFTER_IMAGE.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.title_after_image_article_item, parent, false)
                TitleAfterImageArticleViewHolder(view)
            }
            ArticleViewHolderType.TITLE_OVER_IMAGE.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.title_over_image_article_item, parent, false)
                TitleOverImageArticleViewHolder(view)
            }
            ArticleViewHolderType.AD_ROTATOR.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_rotator_item, parent, false)
                AdRotatorViewHolder(view, this.fm!!)
            }

            ArticleViewHolderType.AD_BANNER.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_banner_item, parent, false)
                AdBannerViewHolder(view)
            }

            ArticleViewHolderType.VIDEO.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.video_article_item, parent, false)
                VideoArticleViewHolder(view)
            }
            ArticleViewHolderType.PDF.value -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_epaper_item, parent, false)
                AdEpaperViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_article_item, parent, false)
                SimpleArticleViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Dispatch is by holder class, and each cast below relies on getItemViewType and
        // onCreateViewHolder pairing every item class with the matching holder.
        when (holder) {
            is ArticleViewHolder -> {
                val article = item as Article
                // The full article list is rebuilt on every bind, at a cost linear in items, so
                // the click callback can be given all articles alongside the clicked one.
                val articles = ArrayList<Article>()
                for (item in items) {
                    if (item is Article) {
                        articles.add(item)
                    }
                }
                holder.setArticle(article)
                // The listener is replaced on each bind, so a recycled view reports the article it
                // shows now rather than an earlier one.
                holder.view.setOnClickListener { onClick?.invoke(article, articles) }
            }
            is AdRotatorViewHolder -> holder.setAdRotator(item as AdRotator)
            is AdBannerViewHolder -> {
                val banner = item as ArticleAdBannerItem
                holder.setBanner(banner)
                holder.view.setOnClickListener { onClickAdBanner?.invoke(banner) }
            }
            is AdEpaperViewHolder -> {
                val pdf = item as PDF
                holder.set(pdf)
                holder.view.setOnClickListener { onClickAdEpaper?.invoke(pdf) }
            }
        }
    }

    /**
     * Auto-scroll is stopped when an ad rotator leaves the window, so an off-screen pager stops
     * paging, and starts again when it comes back.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AdRotatorViewHolder) {
            holder.adRotatorView.startAutoScroll()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is AdRotatorViewHolder) {
            holder.adRotatorView.stopAutoScroll()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Subclasses assign the nullable view fields in their init blocks, and every use goes through
     * a safe call, so a layout without a description or date view simply skips those steps.
     */
    open inner class ArticleViewHolder(open val view: View) :
        RecyclerView.ViewHolder(view) {
        var imageView: ImageView? = null
        var titleView: TextView? = null
        var descriptionView: TextView? = null
        var dateView: TextView? = null
        var cardView: CardView? = null

        open fun setArticle(article: Article) {
            titleView?.text = article.title
            // An empty description hides the view, which stops an empty gap from taking space in
            // the card.
            if (article.description != "") {
                descriptionView?.text = article.description
                descriptionView?.visibility = View.VISIBLE
            } else {
                descriptionView?.visibility = View.GONE
            }
            // The date comes either as Unix seconds or as a formatted date string
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(Config.language))
            // The date starts as the current time and stays so when the value is neither numeric
            // nor parseable in either pattern; a null date also ends here, because both parse
            // calls throw and are caught.
            var date: Date = Date()
            val timestamp = article.date?.toLongOrNull()
            if (timestamp != null) {
                val calendar = Calendar.getInstance(Locale(Config.language))
                // Numeric dates are read as seconds, so 1600000000 becomes 1600000000000
                // milliseconds.
                calendar.timeInMillis = timestamp * 1000
                date = Date(calendar.timeInMillis)
            } else {
                try {
                    date = dateFormatter.parse(article.date)
                } catch (e: Exception) {
                    try {
                        // Second pattern for ISO-style text with a literal T and a numeric zone
                        // offset such as +0100.
                        date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale(Config.language)).parse(article.date)
                    } catch (e: Exception) {
                    }
                }
            }
            var format = SimpleDateFormat("dd. MMMM yyyy", Locale(Config.language))
            // Any language code containing "en" gets the day without a trailing dot.
            if (Config.language.contains("en")) {
                format = SimpleDateFormat("dd MMMM yyyy", Locale(Config.language))
            }
            val dateString = format.format(date)
            // Removing one leading zero turns a day such as "05. " into "5. ".
            dateView?.text = dateString.removePrefix("0")
            val screenHeight = App.context.resources.displayMetrics.heightPixels
            // The image is capped at half the screen height, for example 960 px on a 1920 px tall
            // screen.
            imageView?.maxHeight = screenHeight / 2
            // Clearing the drawable stops a recycled holder from showing the previous article's
            // picture while the new one loads.
            imageView?.setImageDrawable(null)

            var url = ""
            // For NORMAL articles a non-null thumbnail wins; when it is blank the URL stays empty
            // without falling back to img, and img is used only when thumbnail is null. All other
            // ui types use the thumbnail alone.
            when (article.ui) {
                Article.ArticleUI.NORMAL -> {
                    val thumbnail = article.thumbnail
                    if (thumbnail != null) {
                        if (thumbnail.isBlank().not()) {
                            url = thumbnail
                        }
                    } else if (article.img.isNullOrBlank().not()) {
                        url = article.img!!
                    }
                }
                else -> {
                    if (article.thumbnail.isNullOrBlank().not()) {
                        url = article.thumbnail!!
                    }
                }
            }

            // Visibility is decided in the Picasso callback: shown once the image loads, hidden on
            // error, and hidden at once when there is no URL.
            if (url.isBlank().not()) {
                Picasso.get().load(url).into(imageView, object : Callback {
                    override fun onSuccess() {
                        imageView?.visibility = View.VISIBLE
                    }
                    override fun onError(e: Exception?) {
                        imageView?.visibility = View.GONE
                    }
                })
            } else {
                imageView?.visibility = View.GONE
            }
            // setUI runs last on each bind, so subclass overrides apply their changes after the
            // base styling.
            setUI()
        }

        /**
         * Colours and fonts are read again from the settings objects on every bind;
         * Color.parseColor throws IllegalArgumentException on a string it can't parse, and each
         * font is loaded from assets/fonts by name.
         */
        open fun setUI() {
            cardView?.radius = ArticleCardCornerRadiusItem.value.toFloat()
            cardView?.setCardBackgroundColor(Color.parseColor(ArticleCardBackgroundColorItem.value))
            titleView?.setTextColor(Color.parseColor(ArticleTitleColorItem.value))
            descriptionView?.setTextColor(Color.parseColor(ArticleDescriptionColorItem.value))
            dateView?.setTextColor(Color.parseColor(ArticleDateColorItem.value))
            titleView?.typeface = Typeface.createFromAsset(App.context.assets, "fonts/${Config.articleUI.titleFont}")
            descriptionView?.typeface = Typeface.createFromAsset(App.context.assets, "fonts/${Config.articleUI.descriptionFont}")
            dateView?.typeface = Typeface.createFromAsset(App.context.assets, "fonts/${Config.articleUI.dateFont}")
        }
    }

    inner class SimpleArticleViewHolder(override val view: View) :
        ArticleViewHolder(view){
        init {
            imageView = view.findViewById(R.id.simple_article_image)
            titleView = view.findViewById(R.id.simple_article_title)
            descriptionView = view.findViewById(R.id.simple_article_content)
            dateView = view.findViewById(R.id.simple_article_date)
            cardView = view.findViewById(R.id.article_card_simple)
        }
    }

    inner class TitleBeforeImageArticleViewHolder(override val view: View) :
        ArticleViewHolder(view) {
        init {
            imageView = view.findViewById(R.id.title_before_image_article_image)
            titleView = view.findViewById(R.id.title_before_image_article_title)
            descriptionView = view.findViewById(R.id.title_before_image_article_content)
            dateView = view.findViewById(R.id.title_before_image_article_date)
            cardView = view.findViewById(R.id.article_card_before)
        }
    }

    inner class TitleAfterImageArticleViewHolder(override val view: View) :
        ArticleViewHolder(view) {

        init {
            imageView = view.findViewById(R.id.title_after_image_article_image)
            titleView = view.findViewById(R.id.title_after_image_article_title)
            descriptionView = view.findViewById(R.id.title_after_image_article_content)
            dateView = view.findViewById(R.id.title_after_image_article_date)
            cardView = view.findViewById(R.id.article_card_after)
        }
    }

    inner class TitleOverImageArticleViewHolder(override val view: View) :
        ArticleViewHolder(view){

        /**
         * This layout has no description or date view, so those fields stay null and are skipped.
         */
        init {
            imageView = view.findViewById(R.id.title_over_image_article_image)
            titleView = view.findViewById<BgColorTextView>(R.id.title_over_image_article_title)
            cardView = view.findViewById(R.id.article_card_over)
        }

        override fun setUI() {
            super.setUI()
            // Called after super, so the title is white whatever the configured title colour.
            titleView?.setTextColor(Color.parseColor("#ffffff"))
        }
    }

    inner class VideoArticleViewHolder(override val view: View) :
        ArticleViewHolder(view) {

        init {
            imageView = view.findViewById(R.id.video_article_image)
            titleView = view.findViewById(R.id.video_article_title)
            cardView = view.findViewById(R.id.video_article_card)
        }

        override fun setUI() {
            super.setUI()
            // The configured title colour becomes the title background, with white text on top.
            titleView?.setTextColor(Color.parseColor("#ffffff"))
            titleView?.setBackgroundColor(Color.parseColor(ArticleTitleColorItem.value))
        }
    }


    inner class AdRotatorViewHolder(val view: View, private val fm: FragmentManager) : RecyclerView.ViewHolder(view) {
        /**
         * A new repository is created on each bind, and its adRotator is used in the fetch
         * callback to recognise answers that belong to an earlier bind.
         */
        lateinit var adRotatorRepository: AdRotatorRepository
        val adRotatorView: AutoScrollViewPager = view.findViewById(R.id.ad_rotator)
        private val cardView: CardView = view.findViewById(R.id.ad_rotator_card_view)
        private val titleView: CustomTextView = view.findViewById(R.id.ad_rotator_title)

        fun setAdRotator(adRotator: AdRotator) {
            // The repository is replaced before fetching, so the identity check in the callback
            // compares against the rotator bound most recently.
            adRotatorRepository = AdRotatorRepository(adRotator)
            adRotatorRepository.fetch { newAdRotator ->
                // A holder rebound to another rotator since then leaves this answer unused.
                if (adRotatorRepository.adRotator !== adRotator) return@fetch
                // The rotator at adapter position 0, or one whose fetched feed is empty, is
                // collapsed to zero height rather than removed from the list.
                if (this.position == 0  || newAdRotator.feed.isEmpty()) {
                    val hiddenParams = view.layoutParams
                    hiddenParams.height = 0
                    view.layoutParams = hiddenParams
                    return@fetch
                }
                val adapter = AdRotatorPagerAdapter(newAdRotator, fm)
                // The pager's id comes from its adapter position, so pagers at different positions
                // get different ids.
                adRotatorView.id = position + 1
                adRotatorView.adapter = adapter
                adapter.notifyDataSetChanged()
                // Pages advance every 4000 ms, that is 4 seconds.
                adRotatorView.interval = 4000
                adRotatorView.startAutoScroll()
                cardView.radius = ArticleCardCornerRadiusItem.value.toFloat()
                cardView.setCardBackgroundColor(Color.parseColor(ArticleCardBackgroundColorItem.value))
                val layoutParams = view.layoutParams
                // The fetched height is in dp and converted to pixels, so 200 dp at density 2.0
                // gives 400 px.
                layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newAdRotator.height.toFloat(), App.context.resources.displayMetrics).toInt()
                view.layoutParams = layoutParams
            }
            // The title is set synchronously, before the fetch answers; a null title hides it.
            val title = adRotator.title
            if (title != null) {
                titleView.text = title
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }
        }
    }

    inner class AdBannerViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Unlike the article holders, these views are required and looked up once, at
         * construction.
         */
        private val imageView: ImageView = view.findViewById(R.id.article_ad_banner_image)
        fun setBanner(articleAdBannerItem: ArticleAdBannerItem) {
            // A null image URL leaves the image view as the previous bind left it, while a blank
            // one hides it.
            articleAdBannerItem.img?.let {
                if (it.isBlank()) {
                    imageView.visibility = View.GONE
                } else {
                    Picasso.get().load(it).into(imageView)
                    imageView.visibility = View.VISIBLE
                }
            }
            articleAdBannerItem.height?.let {
                val layoutParams = imageView.layoutParams
                // The height is a dp count held as a string; a non-numeric value throws
                // NumberFormatException, and a null height keeps the current layout height.
                layoutParams.height = dpToPixels(Integer.parseInt(it))
                imageView.layoutParams = layoutParams
            }
        }
    }

    inner class AdEpaperViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = view.findViewById(R.id.ad_epaper_thumbnail)
        fun set(pdf: PDF) {
            // A null thumbnail leaves visibility unchanged from the previous bind; a blank one
            // hides the image.
            pdf.thumbnail?.let {
                if (it.isBlank()) {
                    imageView.visibility = View.GONE
                } else {
                    Picasso.get().load(it).into(imageView)
                    imageView.visibility = View.VISIBLE
                }
            }
        }
    }
}
