/*
 * Renders one article as a vertical list of four fixed rows: header, HTML body, gallery and ad
 * rotator. Their order in components gives both each adapter position and its view type.
 * onCreateViewHolder picks one of four header holders from article.ui, and onBindViewHolder casts
 * with the same mapping, while each other row has a single holder class. ttsIsPlaying, isInRotator
 * and scaleFactor are read only while binding, so a change needs a rebind, as resize does;
 * isScrollEnabled is read live by the body's touch listener. User actions leave through the
 * constructor callbacks.
 */
package ba.localpoint.adapter.article

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.adapter.ad_rotator.AdRotatorPagerAdapter
import ba.localpoint.adapter.article.ArticleRecyclerViewAdapter.ArticleComponents.*
import ba.localpoint.adapter.article_gallery.ArticleGalleryAdapter
import ba.localpoint.model.article.Article
import ba.localpoint.model.user.User
import ba.localpoint.repository.AdRotatorRepository
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.BgColorTextView
import ba.localpoint.view.custom.CustomTextView
import ba.localpoint.view.custom.PreventScrollTextView

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * childFragmentManager hosts the pages of both the gallery pager and the ad rotator pager; the
 * four callbacks are wired to clicks in the header and gallery rows.
 */
class ArticleRecyclerViewAdapter(
    val article: Article,
    val fragmentManager: FragmentManager,
    val childFragmentManager: FragmentManager,
    private val onClickFavourites: () -> Boolean,
    private val onClickTTS: () -> Unit,
    private val onClickThumbnail: () -> Unit,
    private val onClickGallery: () -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Chooses the pause or play icon for the TTS button at the next header bind; changing it alone
     * does not redraw the button.
     */
    var ttsIsPlaying: Boolean = false
    /**
     * Handed to each new ArticleGalleryAdapter when the gallery row binds; its effect is decided
     * inside that adapter.
     */
    var isInRotator: Boolean = true
    /**
     * Read on every touch of the body WebView, so toggling it takes effect without a rebind; it is
     * separate from ArticlePageLayoutManager.isScrollEnabled, which governs the list itself.
     */
    var isScrollEnabled: Boolean = true
    /**
     * Position i shows components[i], getItemCount returns its size, and each entry's value is
     * also its view type, so this list alone decides which rows appear and in what order.
     */
    private val components =
        arrayListOf(HEADER, CONTENT, GALLERY, AD_ROTATOR)
    /**
     * Multiplier on the configured body text size; only the content row reads it, and resize is
     * the path that changes it together with a rebind.
     */
    var scaleFactor: Float = 1f

    /**
     * Shared binding for the four header layouts; each subclass finds its own views and must
     * assign all five lateinit fields in init, or the first access in setArticle throws.
     */
    internal open class ArticleHeaderViewHolder(open val view: View) :
        RecyclerView.ViewHolder(view) {

        lateinit var dateView: TextView
        lateinit var ttsButton: ImageButton
        lateinit var favouritesButton: ImageButton
        lateinit var imageView: ImageView
        lateinit var titleView: TextView

        open fun setArticle(
            article: Article,
            onClickFavourites: () -> Boolean,
            onClickTTS: () -> Unit,
            onClickThumbnail: () -> Unit,
            ttsIsPlaying: Boolean
        ) {
            titleView.text = article.title
            titleView.textSize = Config.articleUI.titleSize.toFloat()
            titleView.typeface =
                Typeface.createFromAsset(
                    App.context.assets,
                    "fonts/" + Config.articleUI.titleFont
                )

            dateView.typeface =
                Typeface.createFromAsset(
                    App.context.assets,
                    "fonts/" + Config.articleUI.dateFont
                )

            // A null pro flag leaves the TTS button's visibility as it already was; "1" shows it
            // only for a pro user, and any other value shows it.
            if (article.pro != null) {
                if (article.pro == "1") {
                    if (User.isPro())
                        ttsButton.visibility = View.VISIBLE
                    else
                        ttsButton.visibility = View.GONE
                } else
                    ttsButton.visibility = View.VISIBLE
            }

            if (article.date != null) {
                // A date in neither format shows nothing rather than today.
                var date: Date? = null
                // Tried first for text dates; the second pattern, with a literal T and a numeric
                // zone offset, is tried only when this parse throws.
                var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(Config.language))
                // numeric dates are Unix timestamps in seconds
                val timestamp = article.date!!.toLongOrNull()
                if (timestamp != null) {
                    val calendar = Calendar.getInstance(Locale(Config.language))
                    // Seconds become milliseconds, e.g. 1500 becomes 1500000; toLongOrNull also
                    // accepts a leading minus sign, giving a time before the epoch.
                    calendar.timeInMillis = timestamp * 1000L
                    date = Date(calendar.timeInMillis)
                } else {

                    try {
                        date = sdf.parse(article.date)
                    } catch (e: Exception) {
                        sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale(Config.language))

                        try {
                            date = sdf.parse(article.date)
                        } catch (e: Exception) {
                        }
                    }
                }

                // contains is a substring test on the configured language code; the other pattern
                // puts a dot after the day number.
                val pattern =
                    if (Config.language.contains("en")) "dd MMMM yyyy" else "dd. MMMM yyyy"
                val simpleDateFormat = SimpleDateFormat(pattern, Locale(Config.language))
                dateView.text = if (date != null) simpleDateFormat.format(date) else ""
            }


            // Only the saved case sets an icon here; for an unsaved article the button keeps
            // whatever drawable it already shows.
            var saved = User.savedArticles.find { it.id == article.id }

            if (saved != null) {
                // Context.getDrawable exists from Lollipop on; older versions load the same
                // drawable through ContextCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    favouritesButton.setImageDrawable(App.context.getDrawable(R.drawable.ic_star))
                else
                    favouritesButton.setImageDrawable(
                        ContextCompat.getDrawable(
                            App.context,
                            R.drawable.ic_star
                        )
                    )
            }

            // Pause icon while speech plays, play icon otherwise; a tap only calls onClickTTS, so
            // the icon changes only when the row is bound again.
            if (ttsIsPlaying) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ttsButton.setImageDrawable(App.context.getDrawable(R.drawable.ic_tts_pause))
                else
                    ttsButton.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_tts_pause))
            } else if (!ttsIsPlaying) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ttsButton.setImageDrawable(App.context.getDrawable(R.drawable.ic_tts))
                else
                    ttsButton.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.ic_tts))
            }


            // A null img leaves the thumbnail untouched; an empty string and a failed load are
            // handled alike: layouts 1 and 2 hide the image, while layouts 3 and 4 keep it at a
            // fixed 100 dp height.
            if (article.img != null) {
                val validImageURL = article.img!!.length > 0
                if (validImageURL)

                    Picasso.get().load(article.img).into(imageView, object : Callback {
                        override fun onSuccess() {
                            imageView.visibility = View.VISIBLE

                            imageView.setOnClickListener { onClickThumbnail() }

                            // After a successful load the height goes back to wrap content,
                            // replacing any 100 dp fallback a recycled holder still carries.
                            val layoutParams = imageView.layoutParams
                            layoutParams.height = WRAP_CONTENT
                            imageView.layoutParams = layoutParams
                        }

                        override fun onError(e: Exception?) {

                            if (this@ArticleHeaderViewHolder is ArticleHeaderViewHolder1 || this@ArticleHeaderViewHolder is ArticleHeaderViewHolder2) {
                                imageView.visibility = View.GONE
                            } else if (this@ArticleHeaderViewHolder is ArticleHeaderViewHolder3 || this@ArticleHeaderViewHolder is ArticleHeaderViewHolder4) {
                                val layoutParams = imageView.layoutParams
                                // 100 dp converted to pixels, e.g. 200 px at density 2.0; toInt
                                // drops any fraction.
                                layoutParams.height =
                                    TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        100f,
                                        App.context.resources.displayMetrics
                                    ).toInt()
                                imageView.layoutParams = layoutParams
                            }
                        }

                    })
                else if (!validImageURL) {

                    if (this@ArticleHeaderViewHolder is ArticleHeaderViewHolder1 || this@ArticleHeaderViewHolder is ArticleHeaderViewHolder2) {
                        imageView.visibility = View.GONE
                    } else if (this@ArticleHeaderViewHolder is ArticleHeaderViewHolder3 || this@ArticleHeaderViewHolder is ArticleHeaderViewHolder4) {
                        val layoutParams = imageView.layoutParams
                        layoutParams.height =
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                100f,
                                App.context.resources.displayMetrics
                            ).toInt()
                        imageView.layoutParams = layoutParams
                    }
                }
            }

            // onClickFavourites returns the resulting saved state: true shows the filled star,
            // false the outlined one.
            favouritesButton.setOnClickListener {
                if (onClickFavourites.invoke())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        favouritesButton.setImageDrawable(
                            App.context.getDrawable(
                                R.drawable.ic_star
                            )
                        )
                    else
                        favouritesButton.setImageDrawable(
                            ContextCompat.getDrawable(App.context, R.drawable.ic_star)
                        )
                else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        favouritesButton.setImageDrawable(
                            App.context.getDrawable(
                                R.drawable.ic_star_border
                            )
                        )
                    else
                        favouritesButton.setImageDrawable(
                            ContextCompat.getDrawable(
                                App.context,
                                R.drawable.ic_star_border
                            )
                        )
                }
            }

            ttsButton.setOnClickListener {
                onClickTTS.invoke()
            }

        }
    }

    /**
     * Header for NORMAL and TITLE_AFTER_IMAGE articles, bound to the views whose ids end in _1.
     */
    internal class ArticleHeaderViewHolder1(override val view: View) : ArticleHeaderViewHolder(view) {

        init {
            titleView = view.findViewById(R.id.article_title_1)
            imageView = view.findViewById(R.id.article_thumbnail_1)
            dateView = view.findViewById(R.id.article_date_1)
            ttsButton = view.findViewById(R.id.article_tts_1)
            favouritesButton = view.findViewById(R.id.article_favourites_1)
        }
    }

    /**
     * Header for TITLE_BEFORE_IMAGE articles, bound to the views whose ids end in _2.
     */
    internal class ArticleHeaderViewHolder2(override val view: View) : ArticleHeaderViewHolder(view) {

        init {
            titleView = view.findViewById(R.id.article_title_2)
            imageView = view.findViewById(R.id.article_thumbnail_2)
            dateView = view.findViewById(R.id.article_date_2)
            ttsButton = view.findViewById(R.id.article_tts_2)
            favouritesButton = view.findViewById(R.id.article_favourites_2)

        }
    }

    /**
     * Header for TITLE_OVER_IMAGE articles; the title is found as a BgColorTextView but stored in
     * the TextView field.
     */
    internal inner class ArticleHeaderViewHolder3(override val view: View) : ArticleHeaderViewHolder(view) {

        init {
            titleView = view.findViewById<BgColorTextView>(R.id.article_title_3)
            imageView = view.findViewById(R.id.article_thumbnail_3)
            dateView = view.findViewById(R.id.article_date_3)
            ttsButton = view.findViewById(R.id.article_tts_3)
            favouritesButton = view.findViewById(R.id.article_favourites_3)
        }
    }

    /**
     * Header for VIDEO articles; it shares the image fallback of layout 3 and adds a tinted title
     * background.
     */
    internal inner class ArticleHeaderViewHolder4(override val view: View) : ArticleHeaderViewHolder(view) {

        init {
            titleView = view.findViewById(R.id.article_title_4)
            imageView = view.findViewById(R.id.article_thumbnail_4)
            dateView = view.findViewById(R.id.article_date_4)
            ttsButton = view.findViewById(R.id.article_tts_4)
            favouritesButton = view.findViewById(R.id.article_favourites_4)
        }

        override fun setArticle(
            article: Article,
            onClickFavourites: () -> Boolean,
            onClickTTS: () -> Unit,
            onClickThumbnail: () -> Unit,
            ttsIsPlaying: Boolean
        ) {
            super.setArticle(article, onClickFavourites, onClickTTS, onClickThumbnail, ttsIsPlaying)
            // Runs after the base bind; Color.parseColor throws IllegalArgumentException if the
            // configured tint is not a color string it accepts.
            titleView.setBackgroundColor(Color.parseColor(Config.UI.tintColor))
        }
    }

    /**
     * Body row: a spinner shows until article.text is set, and the text is then rendered as HTML
     * in a WebView.
     */
    internal inner class ArticleContentViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        private val contentView: PreventScrollTextView = view.findViewById(R.id.article_content_view)
        private val loadingView: ProgressBar = view.findViewById(R.id.article_loading_view)


        fun setArticle(article: Article, scaleFactor: Float) {

            // indeterminateTintList exists from Lollipop on; older versions tint a DrawableCompat
            // wrapper and set it back on the bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                loadingView.indeterminateTintList =
                    ColorStateList.valueOf(Color.parseColor(Config.UI.tintColor))
            else {

                val wrappedDrawable = DrawableCompat.wrap(loadingView.indeterminateDrawable)
                DrawableCompat.setTint(wrappedDrawable, Color.parseColor(Config.UI.tintColor))
                loadingView.indeterminateDrawable = wrappedDrawable
            }

            // A null text leaves the spinner as it is, meaning still loading; any non-null text
            // hides it, and blank text leaves the WebView without content.
            if (article.text != null) {

                loadingView.visibility = View.GONE

                if (!article.text!!.isBlank()) {

                    // Wraps the article HTML in a page whose @font-face rule points at the font
                    // file in the app's assets, so the body can use the configured font by its
                    // name.
                    val htmlStart = "<html><head>" +
                            "<style type=\"text/css\">@font-face {font-family: '" + Config.articleUI.textFont + "';" +
                            "font-weight: normal;src: url('file:///android_asset/fonts/" +
                            Config.articleUI.textFont + "')} body {font-family: '" + Config.articleUI.textFont + "';}" + "</style></head><body>"

                    val htmlEnd = "</body></html>"
                    val myHtmlString = htmlStart + article.text + htmlEnd


                    val webView = view.findViewById<WebView>(R.id.article_content_web_view)

                    webView.settings.javaScriptEnabled = true
                    // Font size is scaled and truncated, e.g. 15 * 1.1 = 16.5 gives 16.
                    webView.settings.setDefaultFontSize((Config.articleUI.textSize * scaleFactor).toInt())
                    webView.settings.standardFontFamily = Config.articleUI.textFont

                    webView.loadDataWithBaseURL("file:///android_asset/", myHtmlString, "text/html", "UTF-8", null)
                    // consume touches while scrolling is disabled
                    webView.setOnTouchListener { _, _ ->
                        (!isScrollEnabled)
                    }
                }
            }
        }
    }

    /**
     * Ad row: it keeps zero height unless ads are enabled, the article body is loaded and a fetch
     * returns a non-empty feed.
     */
    internal inner class ArticleAdRotatorViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        internal val adRotator: AutoScrollViewPager = view.findViewById(R.id.ad_rotator)
        /**
         * One repository per holder; each call to set starts a new fetch on it.
         */
        private val adRotatorRepository = AdRotatorRepository()

        fun set(article: Article) {

            if (Config.adRotator.enabled) {
                if (article.text == null) {
                    val layoutParams = view.layoutParams
                    layoutParams.height = 0
                    view.layoutParams = layoutParams
                    return
                }

                adRotatorRepository.fetch {

                    // A position of 0 or an empty feed collapses the row instead of showing ads.
                    if (position == 0 || it.feed.isEmpty()) {
                            val layoutParams = view.layoutParams
                            layoutParams.height = 0
                            view.layoutParams = layoutParams
                            return@fetch
                        }

                    val adRotatorPagerAdapter =
                        AdRotatorPagerAdapter(
                            it,
                            childFragmentManager
                        )
                    adRotator.adapter = adRotatorPagerAdapter
                    adRotatorPagerAdapter.notifyDataSetChanged()
                    // 4000 ms between automatic page turns.
                    adRotator.interval = 4000
                    adRotator.startAutoScroll()

                    val layoutParams = view.layoutParams
                    // Row height comes from the fetched result in dp, e.g. 50 dp at density 3.0
                    // gives 150 px.
                    layoutParams.height =
                        TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            it.height.toFloat(),
                            App.context.resources.displayMetrics
                        )
                            .toInt()
                    view.layoutParams = layoutParams
                }
            } else {
                // With ads disabled the row keeps zero height and no fetch is made.
                val layoutParams = view.layoutParams
                layoutParams.height = 0
                view.layoutParams = layoutParams
            }
        }
    }

    /**
     * Gallery row: a paging preview of article.galleryItems, where a tap on the row calls
     * onClickGallery.
     */
    internal inner class ArticleGalleryViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        val galleryViewPager: AutoScrollViewPager = view.findViewById(R.id.scroll_gallery_view)
        private val galleryTextView: CustomTextView = view.findViewById(R.id.gallery_text_view)

        fun setArticle(article: Article, onClickGallery: () -> Unit) {

            galleryTextView.text = Strings.gallery

            // This checks the adapter's article rather than the parameter; onBindViewHolder passes
            // that same article, so the two agree.
            if (this@ArticleRecyclerViewAdapter.article.text == null) {
                val layoutParams = view.layoutParams
                layoutParams.height = 0
                view.layoutParams = layoutParams
                return
            }

            itemView.setOnClickListener {
                onClickGallery.invoke()
            }

            // With items the row becomes 300 dp tall, e.g. 900 px at density 3.0; without items it
            // collapses to zero, and the click listener set above stays attached.
            val validData = article.galleryItems.isNotEmpty()

            if (validData) {
                val galleryPagerAdapter = ArticleGalleryAdapter(
                    article.galleryItems,
                    childFragmentManager,
                    onClickGallery,
                    isInRotator
                )
                galleryViewPager.adapter = galleryPagerAdapter
                galleryPagerAdapter.notifyDataSetChanged()
                galleryViewPager.interval = 4000
                galleryViewPager.startAutoScroll()

                val layoutParams = view.layoutParams
                layoutParams.height =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        300f,
                        App.context.resources.displayMetrics
                    )
                        .toInt()
                view.layoutParams = layoutParams

            } else if (!validData) {
                val layoutParams = view.layoutParams
                layoutParams.height = 0
                view.layoutParams = layoutParams
            }
        }
    }

    /**
     * Each value equals that constant's index in components and serves as the RecyclerView view
     * type.
     */
    enum class ArticleComponents(val value: Int) {
        HEADER(0),
        CONTENT(1),
        GALLERY(2),
        AD_ROTATOR(3)
    }

    /**
     * Layout manager for the article list; canScrollVertically is asked on each scroll attempt, so
     * setting isScrollEnabled to false stops list scrolling at once.
     */
    class ArticlePageLayoutManager(val context: Context?) : LinearLayoutManager(context) {
        var isScrollEnabled: Boolean = true

        override fun canScrollVertically(): Boolean {
            return isScrollEnabled
        }
    }

    /**
     * The position indexes components directly; a position past its size throws
     * IndexOutOfBoundsException.
     */
    override fun getItemViewType(position: Int): Int {

        return components[position].value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The header class depends on article.ui, and onBindViewHolder casts with the same
        // ui-to-class mapping, so the two when blocks must change together or the cast throws.
        if (viewType == HEADER.value) {

            return when (article.ui) {
                Article.ArticleUI.TITLE_AFTER_IMAGE, Article.ArticleUI.NORMAL -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.article_header_item1, parent, false)
                    ArticleHeaderViewHolder1(view)
                }
                Article.ArticleUI.TITLE_BEFORE_IMAGE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.article_header_item2, parent, false)
                    ArticleHeaderViewHolder2(view)
                }
                Article.ArticleUI.TITLE_OVER_IMAGE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.article_header_item3, parent, false)
                    ArticleHeaderViewHolder3(view)
                }
                Article.ArticleUI.VIDEO -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.article_header_item4, parent, false)
                    ArticleHeaderViewHolder4(view)
                }
            }
        } else if (viewType == CONTENT.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.content_article_item, parent, false)

            return ArticleContentViewHolder(view)
        } else if (viewType == GALLERY.value) {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.gallery_article_item, parent, false)

            return ArticleGalleryViewHolder(view)
        } else if (viewType == AD_ROTATOR.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ad_rotator_item, parent, false)

            return ArticleAdRotatorViewHolder(view)
        } else {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.article_header_item1, parent, false)
            return ArticleHeaderViewHolder1(view)
        }
    }

    override fun getItemCount(): Int {
        return components.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The type is looked up in components again rather than read from holder.itemViewType; the
        // two agree as long as getItemViewType reads the same list.
        val type = components[position].value

        if (type == HEADER.value) {

            when (article.ui) {
                Article.ArticleUI.TITLE_AFTER_IMAGE, Article.ArticleUI.NORMAL -> (holder as ArticleHeaderViewHolder1).setArticle(
                    article,
                    onClickFavourites,
                    onClickTTS,
                    onClickThumbnail,
                    ttsIsPlaying
                )
                Article.ArticleUI.TITLE_BEFORE_IMAGE -> (holder as ArticleHeaderViewHolder2).setArticle(
                    article,
                    onClickFavourites,
                    onClickTTS,
                    onClickThumbnail,
                    ttsIsPlaying
                )
                Article.ArticleUI.TITLE_OVER_IMAGE -> (holder as ArticleHeaderViewHolder3).setArticle(
                    article,
                    onClickFavourites,
                    onClickTTS,
                    onClickThumbnail,
                    ttsIsPlaying
                )
                Article.ArticleUI.VIDEO -> (holder as ArticleHeaderViewHolder4).setArticle(
                    article,
                    onClickFavourites,
                    onClickTTS,
                    onClickThumbnail,
                    ttsIsPlaying
                )
            }
        } else if (type == CONTENT.value) {

            (holder as ArticleContentViewHolder).setArticle(article, scaleFactor)
        } else if (type == GALLERY.value) {
            (holder as ArticleGalleryViewHolder).setArticle(article, onClickGallery)
        } else if (type == AD_ROTATOR.value) {
            (holder as ArticleAdRotatorViewHolder).set(article)
        }
    }

    /**
     * Sets the body text multiplier and rebinds every row, so the header, the gallery and the ad
     * rotator also bind again, and the ad rotator starts a new fetch.
     */
    fun resize(newSize: Float) {

        scaleFactor = newSize
        notifyDataSetChanged()
    }
}
