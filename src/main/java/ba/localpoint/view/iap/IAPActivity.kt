/*
 * Shows a purchase screen whose product list is built by IAPViewModel, after reading the source,
 * present type and an optional PDF from the intent extras. Tapping a product goes to onAction,
 * which hands it to IAPManager.purchase and then, by product subtype, registers the purchase,
 * records the e-paper id on User, or tracks analytics before closing with RESULT_OK. The list's
 * other callbacks either open LoginActivity, refresh the login through LoginViewModel, or refresh
 * IAP state. LoginViewModel's onStart, onError and onFinish hooks drive a progress HUD and decide
 * whether to close or ask for login. The companion show functions open this screen with request
 * code 1, and only for users who are not pro when subscription products are configured.
 */
package ba.localpoint.view.iap

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.iap.DailyPassIAP
import ba.localpoint.model.iap.EpaperIAP
import ba.localpoint.model.iap.IAP
import ba.localpoint.model.iap.SubscriptionIAP
import ba.localpoint.model.pdf.PDF
import ba.localpoint.model.user.User
import ba.localpoint.utils.CustomTypefaceSpan
import ba.localpoint.utils.analytics.AnalyticsTracker
import ba.localpoint.utils.api.APICallManager
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.iap.IAPManager
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.article.ArticlePageFragment
import ba.localpoint.view.custom.CustomToolbar
import ba.localpoint.view.login.LoginActivity
import ba.localpoint.view_model.iap.IAPViewModel
import ba.localpoint.view_model.login.LoginViewModel
import ba.localpoint.view_model.support.SupportRequestViewModel

import com.bigkoo.svprogresshud.SVProgressHUD

class IAPActivity : AppCompatActivity() {
    lateinit var viewModel: IAPViewModel

    private lateinit var supportRequestViewModel: SupportRequestViewModel
    lateinit var loginViewModel: LoginViewModel
    /**
     * Created only inside loginViewModel.onStart, so onError and onFinish need onStart to have run
     * first or dismiss throws UninitializedPropertyAccessException.
     */
    private lateinit var loadingView: SVProgressHUD

    enum class SubscriptionActivitySource (val string: String) {
        FROM_ARTICLE("fromArticle"),
        IN_SIGN_UP_FLOW("inSignUpFlow"),
        FROM_EPAPER("fromEPaper");

        companion object {

            /**
             * Looks up the entry by its string, e.g. "fromArticle" gives FROM_ARTICLE; an unknown
             * string makes firstOrNull return null and the !! throws NullPointerException.
             */
            fun from(s: String): SubscriptionActivitySource = SubscriptionActivitySource.values().firstOrNull { it.string == s }!!
        }
    }

    /**
     * These defaults stay in effect when the matching extras are absent.
     */
    private var source = SubscriptionActivitySource.IN_SIGN_UP_FLOW
    private var presentType = PresentIAPScreenType.NORMAL
    private var epaper: PDF? = null
    //-------------------------------------------------------------------------------------------

    //---------------------------------View setup and handling-------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        val toolbar = findViewById<CustomToolbar>(R.id.subscription_toolbar)
        setSupportActionBar(toolbar)

        intent?.extras?.let {
            // A missing "source" key leaves source at IN_SIGN_UP_FLOW.
            val sourceString = it.getString("source") ?: return@let
            source = SubscriptionActivitySource.from(sourceString)
        }

        intent?.extras?.let {
            // getInt yields 0 when the key is absent, so from is still called, with 0.
            val pt = it.getInt("presentType")
            presentType = PresentIAPScreenType.from(pt)
        }

        intent?.extras?.let {
            // Without a "pdf" extra epaper stays null, and an EpaperIAP purchase then records no
            // id.
            epaper = it.getParcelable("pdf") ?: return@let
        }

        // Tracked after the extras are parsed so the event carries the source from the intent.
        AnalyticsTracker.trackSubscriptionScreen(source)

        viewModel = ViewModelProviders.of(this).get(IAPViewModel::class.java)
        supportRequestViewModel = ViewModelProviders.of(this).get(SupportRequestViewModel::class.java)

        // The lambdas are, in order, the product tap handler, the login refresh and the IAP
        // refresh; presentType is passed through unchanged.
        viewModel.setupRecyclerView(this.findViewById(R.id.subscription_list), this, this, { iap ->
            onAction(iap)
        }, {
            goToRefreshLogin()
        }, {
            refreshIAP()
        }, presentType)

        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        loginViewModel.onStart = {
            loadingView = SVProgressHUD(this)
            loadingView.show()
        }

        // The title is shown as a toast, and both title and message go to the support request view
        // model.
        loginViewModel.onError = { errorTitle, errorMessage ->
            loadingView.dismiss()
            Toast.makeText(this, errorTitle, Toast.LENGTH_LONG).show()
            supportRequestViewModel.sendOnError(errorTitle, errorMessage)
        }

        // Closes with RESULT_OK only when the reported isPro and User.isPro's answer are both
        // true; otherwise LoginActivity opens with request code 0, and its RESULT_OK later closes
        // this screen in onActivityResult.
        loginViewModel.onFinish = { isPro ->
            loadingView.dismiss()
            User.isPro {
                if(isPro && it){
                    val returnIntent = intent
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }else {
                    val loginIntent = Intent(this, LoginActivity::class.java)
                    startActivityForResult(loginIntent, 0)
                }
            }
        }

        //----------------Set Typeface for each letter in toolbar title-----------------------------
        val spannablePageTitle = SpannableString(Config.IAP.screen.title)
        // The TypefaceSpan constructor that takes a Typeface exists only from API 28, so older
        // devices use CustomTypefaceSpan with the same font asset.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            spannablePageTitle.setSpan(
                TypefaceSpan(Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)),
                0,
                spannablePageTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            spannablePageTitle.setSpan(
                CustomTypefaceSpan(Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)),
                0,
                spannablePageTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The span covers the whole title, from 0 to its length.
        title = spannablePageTitle
        //------------------------------------------------------------------------------------------
        toolbar.setUI()

        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // colour.
        findViewById<RecyclerView>(R.id.subscription_list).setBackgroundColor(Color.parseColor(Config.IAP.screen.backgroundColor))

        AnalyticsTracker.trackScreenView(
            this::class.java.simpleName,
            hashMapOf()
        )
    }

    /**
     * Everything in the lambda runs as IAPManager.purchase's callback; subscription and daily pass
     * close the screen only if User.isPro() is true at that moment, while an e-paper purchase
     * always closes it.
     */
    private fun onAction(iap: IAP) {
        IAPManager.purchase(this, iap){
            when(iap) {
                is SubscriptionIAP -> {
                    if( User.isPro() ){
                        // With no lastPurchase nothing is registered, but tracking and closing
                        // still happen; the registration callback is empty, so its outcome is not
                        // checked.
                        IAPManager.lastPurchase?.let { purchase ->
                            APICallManager.shared().registerSubscription(purchase.purchaseToken, purchase.orderId, purchase.signature, purchase.originalJson) {}
                        }
                        AnalyticsTracker.trackSubscribe(iap.id)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                is EpaperIAP -> {
                    epaper?.let {
                        // The PDF id is added to User's purchased set and saved before the screen
                        // closes.
                        User.purchasedEpapers.add(it.id)
                        User.save()
                    }
                    AnalyticsTracker.trackEpaperPurchase(iap.id);
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                is DailyPassIAP -> {
                        if( User.isPro() ) {
                            AnalyticsTracker.trackDailyPassPurchase()
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                }
            }
        }
    }

    /**
     * A user who is not logged in gets LoginActivity with request code 0; a logged-in user gets
     * loginViewModel.refresh instead.
     */
    private fun goToRefreshLogin() {
        val isLogINFlow = User.isLoggedIn
        if (isLogINFlow.not()) {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivityForResult(loginIntent, 0)
        } else if (isLogINFlow) {
            loginViewModel.refresh()
        }
    }

    /**
     * Closes without calling setResult, so the caller receives the default RESULT_CANCELED even
     * when the user is now pro.
     */
    private fun refreshIAP() {
        IAPManager.refresh {
            if (User.isPro()) {
                finish()
            }
        }
    }
    //------------------------------------------------------------------------------------------
    //------------------------------Toolbar button handling------------------------------

    //-------------------------------Show skip button------------------------------------
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.subscription_menu, menu)
        return true
    }

    //---------------Create Typeface for skip button--------------------
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Uses the same per-API typeface choice as the toolbar title, applied to the skip item.
        val spannablePageTitle = SpannableString(Strings.skip)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            spannablePageTitle.setSpan(
                TypefaceSpan(Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)),
                0,
                spannablePageTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            spannablePageTitle.setSpan(
                CustomTypefaceSpan(Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)),
                0,
                spannablePageTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // A null menu or a missing skip item leaves the title unchanged.
        menu?.findItem(R.id.action_skip)?.title = spannablePageTitle
        return super.onPrepareOptionsMenu(menu)
    }

    //--------------------------------Skip button action----------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Skip closes without a result, so the caller sees RESULT_CANCELED; true is returned for
        // every item, so every selection counts as handled here.
        if (id == R.id.action_skip) {
            finish()
        }
        return true
    }
    //-------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is used only for the LoginActivity launches in this class.
        if(resultCode == RESULT_OK && requestCode == 0) {
            finish()
        }
    }

    //----------------------Function for opening IAPActivity for open article----------------------
    companion object {

        /**
         * Launches only when User.isPro reports false and subscription products are configured;
         * the source extra is set only for ArticlePageFragment, so other fragments get the
         * IN_SIGN_UP_FLOW default, and the result goes back to the fragment with request code 1.
         */
        fun show(fragment: Fragment, presentType: PresentIAPScreenType = PresentIAPScreenType.NORMAL) {
            User.isPro {
                if( it.not() && Config.IAP.subscriptionIAPs.isNotEmpty()){
                    val intent = Intent(fragment.context, IAPActivity::class.java)

                    if(fragment is ArticlePageFragment) {
                        intent.putExtra("source", SubscriptionActivitySource.FROM_ARTICLE.string)
                    }

                    fragment.startActivityForResult(intent, 1)
                }
            }
        }

        /**
         * The caller builds the intent, so any source, presentType or pdf extras must already be
         * on it; the same pro and configuration check applies.
         */
        fun show(activity: Activity, intent: Intent, presentType: PresentIAPScreenType = PresentIAPScreenType.NORMAL) {
            User.isPro {
                if( it.not() && Config.IAP.subscriptionIAPs.isNotEmpty()){
                    activity.startActivityForResult(intent, 1)
                }
            }
        }
    }

}
