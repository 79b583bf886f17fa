/*
 * Shows a welcome screen whose texts come from Strings and whose register, sign-in and
 * digital-access controls are hidden according to Config flags. Each of those three buttons opens
 * LoginActivity with request code 1 and an extra selecting its mode, while skip, or a qualifying
 * result from that activity, finishes the hosting activity. Listeners are attached in
 * onActivityCreated, after onCreateView has built and returned the view, which is why view!! can
 * be used there.
 */
package ba.localpoint.view.welcome

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ba.localpoint.R
import ba.localpoint.utils.config.Config
import ba.localpoint.utils.strings.Strings
import ba.localpoint.view.custom.CustomButton
import ba.localpoint.view.custom.CustomTextButton
import ba.localpoint.view.login.LoginActivity
import kotlinx.android.synthetic.main.welcome_fragment.view.*

class WelcomeFragment : Fragment() {

    companion object {
        fun newInstance() = WelcomeFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment object across configuration changes, though onCreateView still
        // builds a fresh view each time.
        retainInstance = true
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.welcome_fragment, container, false)

        view.welcome_textView.text = Strings.welcome_to
        view.register_textView2.text = Strings.register_description
        view.sign_in_textView3.text = Strings.sign_in_description
        view.register.text = Strings.register
        view.sign_in.text = Strings.sign_in
        view.welcome_skip.text = Strings.skip
        view.register_digital_access_button.text = Strings.register
        view.register_digital_access_label.text = Strings.digital_access_info

        // GONE, unlike INVISIBLE, removes the views from layout so the remaining controls close
        // up.
        if (!Config.enableRegistration) {
            view.register_textView2.visibility = View.GONE
            view.register.visibility = View.GONE
        }

        if (!Config.enableLogin) {
            view.sign_in.visibility = View.GONE
            view.sign_in_textView3.visibility = View.GONE
        }

        if (!Config.digitalAccessEnabled) {
            view.register_digital_access_button.visibility = View.GONE
            view.register_digital_access_label.visibility = View.GONE
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every button below uses request code 1, so onActivityResult cannot tell which one
        // started the login screen.
        view!!.findViewById<CustomButton>(R.id.sign_in).setOnClickListener {
            val intent = Intent(activity!!, LoginActivity::class.java)
            intent.putExtra("isRegister", false)
            startActivityForResult(intent, 1)
        }

        view!!.findViewById<CustomButton>(R.id.register).setOnClickListener {
            val intent = Intent(activity!!, LoginActivity::class.java)
            intent.putExtra("isRegister", true)
            startActivityForResult(intent, 1)
        }

        view!!.findViewById<CustomButton>(R.id.register_digital_access_button).setOnClickListener {
            val intent = Intent(activity!!, LoginActivity::class.java)
            // Only "isDigitalAccess" is sent here; no "isRegister" extra accompanies it.
            intent.putExtra("isDigitalAccess", true)
            startActivityForResult(intent, 1)
        }

        view!!.findViewById<CustomTextButton>(R.id.welcome_skip).setOnClickListener {
            goToStream()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Login screen returns either RESULT_OK or 1 when the user should continue to the stream
        if (requestCode == 1) {
            // RESULT_OK is -1, so results -1 and 1 both lead on, while 0 (RESULT_CANCELED) or any
            // other code leaves the welcome screen showing.
            if (resultCode == Activity.RESULT_OK || resultCode == 1) {
                goToStream()
            }
        }
    }

    // Starts nothing itself; finishing the host activity returns the user to whatever lies beneath
    // it in the back stack.
    private fun goToStream() {
        activity?.finish()
    }
}
