/*
 * Fills a RecyclerView with one card per purchase offer from Config.IAP, then one footer row with
 * a disclaimer, terms and privacy links, and refresh buttons. The presentType chosen at
 * construction picks the list: FOR_EPAPER reads Config.IAP.iaps and every other type reads
 * Config.IAP.subscriptionIAPs. getItemCount, getItemViewType and onBindViewHolder each use that
 * same list, so positions stay aligned. The adapter holds three optional callbacks, and
 * onBindViewHolder copies them into the holders: card buttons report the tapped IAP, and footer
 * buttons trigger the refresh callbacks.
 */
package ba.localpoint.adapter.iap

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.iap.IAP
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomButton
import ba.localpoint.view.custom.CustomTextButton
import ba.localpoint.view.custom.CustomTextView
import ba.localpoint.view.iap.PresentIAPScreenType

/**
 * activity is kept so the footer can launch browser intents; presentType defaults to NORMAL, which
 * takes the subscriptionIAPs branch.
 */
class IAPRecyclerViewAdapter(val activity: Activity, private val presentType: PresentIAPScreenType = PresentIAPScreenType.NORMAL) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callback for the footer's refresh_login button; it is copied into the footer holder at bind
     * time, so a value assigned later reaches the footer only when it is bound again.
     */
    var oRefreshLoginAction: (()->Unit)? = null
    /**
     * Receives the IAP whose card button was tapped; copied into each card holder during binding.
     */
    var onAction: ((IAP) -> Unit)? = null

    var onRefreshSubscribeAction: (() -> Unit)? = null
    /**
     * Holder for one purchase card; setSubscription has to run on every bind because a recycled
     * holder still shows the previous offer's texts, colours and visibility.
     */
    class IAPHolder(view: View) : RecyclerView.ViewHolder(view) {
        var onAction: ((IAP) -> Unit)? = null
        private val titleView = view.findViewById<CustomTextView>(R.id.subscription_title)
        private val priceView = view.findViewById<CustomTextView>(R.id.subscription_price)
        private val infoView = view.findViewById<CustomTextView>(R.id.subscription_info)
        private val actionButton = view.findViewById<CustomButton>(R.id.subscription_action)
        private val cardView = view.findViewById<CardView>(R.id.subscription_card)

        /**
         * description1 is shown in the price view and description2 in the info view.
         */
        fun setSubscription(iap: IAP) {
            titleView.text = iap.title
            titleView.setTextColor(iap.titleColor)

            infoView.setTextColor(iap.descriptionColor)
            priceView.setTextColor(iap.descriptionColor)


            infoView.text = iap.description2
            priceView.text = iap.description1

            actionButton.setBackgroundColor(iap.buttonColor)
            actionButton.setTextColor(iap.buttonTitleColor)
            actionButton.text = iap.buttonTitle

            // Holders are recycled, so visibility is reset for non-blank texts
            if(iap.title.isBlank()){
                titleView.visibility = View.GONE
            } else {
                titleView.visibility = View.VISIBLE
            }
            if(iap.description2.isBlank()){
                infoView.visibility = View.GONE
            } else {
                infoView.visibility = View.VISIBLE
            }
            if(iap.description1.isBlank()){
                priceView.visibility = View.GONE
            } else {
                priceView.visibility = View.VISIBLE
            }



            // The GradientDrawable replaces the plain colour set above, so the button gets the
            // configured corner radius; for example, a buttonCornerRadius of 8 becomes 8f.
            val shape = GradientDrawable()
            shape.cornerRadius = iap.buttonCornerRadius.toFloat()
            // From Lollipop on, the fill is given as a ColorStateList; older versions take the int
            // colour directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                shape.color = ColorStateList.valueOf(iap.buttonColor)
            } else {
                shape.setColor(iap.buttonColor)
            }
            actionButton.background = shape

            // The lambda reads the holder's onAction at tap time, so onBindViewHolder can assign
            // onAction after calling setSubscription and taps still reach it.
            actionButton.setOnClickListener {
                this.onAction?.invoke(iap)
            }
            cardView.setCardBackgroundColor(iap.cellColor)
            cardView.radius = iap.cellRadius.toFloat()
        }
    }


    /**
     * Footer row; its texts, colours and link listeners are set once in init because they come
     * from global config and strings, not from a position.
     */
    class IAPFooterHolder(view: View, activity: Activity) : RecyclerView.ViewHolder(view) {
        var oRefreshLoginAction: (()->Unit)? = null
        var onRefreshSubscribeAction: (() -> Unit)? = null

        init {
            view.findViewById<CustomTextView>(R.id.textView4).text = Config.IAP.screen.disclaimer
            view.findViewById<CustomTextButton>(R.id.tos).text = Strings.tos
            view.findViewById<CustomTextButton>(R.id.policy).text = Strings.policy
            view.findViewById<CustomTextButton>(R.id.refresh_subscription).text =
                Strings.refresh_purchase
            view.findViewById<CustomButton>(R.id.refresh_login).text =
                Strings.refresh_login

            view.findViewById<CustomTextButton>(R.id.tos).setTextColor(Color.parseColor("#000000"))
            view.findViewById<CustomTextButton>(R.id.policy).setTextColor(Color.parseColor("#000000"))
            view.findViewById<CustomTextButton>(R.id.refresh_subscription).setTextColor(
                Color.parseColor(
                    "#000000"
                )
            )
            view.findViewById<CustomTextView>(R.id.textView4).setTextColor(Color.parseColor("#000000"))

            if(Config.IAP.screen.disclaimer.isBlank()){
                view.findViewById<CustomTextView>(R.id.textView4).visibility = View.GONE
            }

            // Opens the configured terms URL through the activity, using whichever app handles
            // ACTION_VIEW for it.
            view.findViewById<CustomTextButton>(R.id.tos).setOnClickListener {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(Config.IAP.screen.URLToS))
                activity.startActivity(browserIntent)
            }

            // Both refresh listeners call the holder's callback fields when tapped, and
            // onBindViewHolder fills those fields.
            view.findViewById<CustomTextButton>(R.id.refresh_subscription).setOnClickListener {
                onRefreshSubscribeAction?.invoke()
            }

            view.findViewById<CustomTextButton>(R.id.policy).setOnClickListener {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(Config.IAP.screen.URLPrivacy))
                activity.startActivity(browserIntent)
            }

            view.findViewById<CustomButton>(R.id.refresh_login).setOnClickListener {
                oRefreshLoginAction?.invoke()
            }
        }
    }

    /**
     * Positions below the chosen list's size are cards (type 0), and the last position is the
     * footer (type 1); with 3 subscriptionIAPs, positions 0 to 2 give 0 and position 3 gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (presentType) {
            PresentIAPScreenType.FOR_EPAPER -> if (position >= Config.IAP.iaps.size) 1 else 0
            else -> {
                if (position >= Config.IAP.subscriptionIAPs.size) 1 else 0
            }
        }
    }

    /**
     * Layouts are inflated with App.context rather than the parent's context; viewType 0 gives a
     * card and any other value gives the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val itemView = LayoutInflater.from(App.context)
                .inflate(R.layout.subscription_item, parent, false)
            return IAPHolder(itemView)
        }
        val itemView = LayoutInflater.from(App.context)
            .inflate(R.layout.subscription_footer_item, parent, false)
        return IAPFooterHolder(itemView, activity)
    }

    /**
     * The extra slot is the footer, so an empty list still shows the footer on its own.
     */
    override fun getItemCount(): Int {
        return when (presentType) {
            PresentIAPScreenType.FOR_EPAPER -> Config.IAP.iaps.size + 1
            else -> {
                Config.IAP.subscriptionIAPs.size + 1
            }
        }
    }

    /**
     * The footer receives the adapter's callbacks, and each card receives its IAP and onAction;
     * the cast to IAPHolder relies on getItemViewType having returned 0 for the same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is IAPFooterHolder) {
            holder.oRefreshLoginAction = oRefreshLoginAction
            holder.onRefreshSubscribeAction = onRefreshSubscribeAction
        }

        when (presentType) {
            PresentIAPScreenType.FOR_EPAPER -> {
                // The footer position fails this check, so it gets only the callback copy above.
                if (position < Config.IAP.iaps.size) {
                    (holder as IAPHolder).setSubscription(Config.IAP.iaps[position])
                    holder.onAction = onAction
                }
            }
            else -> {
                if (position < Config.IAP.subscriptionIAPs.size) {
                    (holder as IAPHolder).setSubscription(Config.IAP.subscriptionIAPs[position])
                    holder.onAction = onAction
                }
            }
        }

    }


}
