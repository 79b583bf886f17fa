/*
 * Shows a subscription popup whose two buttons hand taps to the host through the onSubscribe and
 * onLogin callbacks. onCreateView wires the clicks, and onActivityCreated then calls setup, which
 * fills in the button and warning labels from Strings. The login button's label depends on the
 * current login state, so a logged-in user sees a refresh label instead of a login label.
 */
package ba.localpoint.view.iap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ba.localpoint.R
import ba.localpoint.model.user.User
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomButton
import ba.localpoint.view.custom.CustomTextButton
import ba.localpoint.view.custom.CustomTextView

class IAPPopupFragment : Fragment() {

    /**
     * The host assigns these callbacks. If one is left null, a tap on its button does nothing,
     * because each callback is invoked with a safe call.
     */
    var onSubscribe: (() -> Unit)? = null
    var onLogin: (() -> Unit)? = null

    companion object {
        fun newInstance(): IAPPopupFragment = IAPPopupFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_subscription_popup, container, false).apply {
                findViewById<CustomButton>(R.id.subscription_popup_subscribe).setOnClickListener {
                    onSubscribe?.invoke()
                }

                findViewById<CustomTextButton>(R.id.subscription_popup_login).setOnClickListener {
                    onLogin?.invoke()
                }
            }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setup()
    }

    /**
     * requireView throws if the view does not exist yet or is already destroyed, so this only
     * works between onCreateView and the view's destruction. Calling it again re-reads
     * User.isLoggedIn and relabels the login button.
     */
    fun setup() {
        val loggedIn = User.isLoggedIn
        if (loggedIn) {
            requireView().findViewById<CustomTextButton>(R.id.subscription_popup_login).text = Strings.refresh_login
        } else if (!loggedIn) {
            requireView().findViewById<CustomTextButton>(R.id.subscription_popup_login).text = Strings.login
        }

        requireView().findViewById<CustomTextView>(R.id.textView5).text = Strings.subscribe_warning

        requireView().findViewById<CustomButton>(R.id.subscription_popup_subscribe).text = Strings.subscribe
    }
}
