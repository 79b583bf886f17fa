/*
 * Builds a fixed two-row support request form in a RecyclerView, with a title dropdown on top and
 * email and message inputs below. onCreateViewHolder picks each row's holder from its position.
 * onBindViewHolder wires each row once and forwards user changes to three nullable callbacks. The
 * owner sets those callbacks and receives the chosen topic as an index and the texts as strings.
 * The adapter stores no form values of its own.
 */
package ba.localpoint.adapter.support

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.user.User
import ba.localpoint.utils.strings.Strings

class SupportRequestAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the dropdown index, 0, 1 or 2, in the order of the title holder's list, so 1 means
     * the support entry.
     */
    var onEditTitle: ((Int) -> (Unit))? = null
    /**
     * Called with the whole message text on every edit, not only when typing ends.
     */
    var onEditDescription: ((String?) -> (Unit))? = null
    /**
     * Works like onEditDescription, but for the email field.
     */
    var onEditEmail: ((String?) -> (Unit))? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than 0 gets the input row. Because getItemViewType returns the
        // position, that means position 1.
        return if (viewType != 0) {
            SupportRequestInputViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.support_request_input_item,
                    parent,
                    false
                )
            )
        } else {
            SupportRequestTitleViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.support_request_title_item,
                    parent,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows are chosen by position, matching getItemViewType returning the position, so each
        // cast below fits its row. A holder only comes back to its own row, so the listeners
        // from its first bind stay.
        if (holder.itemView.tag != null) return
        // Any non-null tag, including 0 for the title row, marks the holder as wired.
        // addTextChangedListener adds watchers rather than replacing them, so without this guard
        // each rebind would add another watcher and every keystroke would reach the callback once
        // more.
        holder.itemView.tag = position
        if (position != 0) {
            holder as SupportRequestInputViewHolder

            // onTextChanged runs after the characters change, so s holds the full current message:
            // typing "!" after "Hi" passes "Hi!".
            holder.messageTextView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onEditDescription?.invoke(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

            holder.emailTextView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onEditEmail?.invoke(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        } else {
            holder as SupportRequestTitleViewHolder

            // The spinner has a single listener slot, so this assignment replaces any earlier
            // listener. The position it reports is the item picked in the dropdown, not the
            // adapter row.
            holder.dropdown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    onEditTitle?.invoke(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }

        }
    }

    override fun getItemCount(): Int {
        // The form always has exactly these two rows, and no data list backs the adapter.
        return 2
    }

    // Position 0 is the title dropdown, position 1 the email and message inputs
    override fun getItemViewType(position: Int): Int {
        return position
    }


    /**
     * Fills the dropdown once per holder, and the order of this list fixes the index that
     * onEditTitle reports.
     */
    class SupportRequestTitleViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        val dropdown = view.findViewById<Spinner>(R.id.spinner1)

        init {
            // Builds the list with the application context from App rather than the view's
            // context.
            val arrayAdapter = ArrayAdapter(
                App.context,
                android.R.layout.simple_spinner_dropdown_item,
                arrayListOf(
                    Strings.contact_redaction,
                    Strings.support,
                    Strings.other
                )
            )
            dropdown.adapter = arrayAdapter
        }
    }

    class SupportRequestInputViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        val emailTextView = view.findViewById<EditText>(R.id.support_emailTextView)
        val messageTextView = view.findViewById<EditText>(R.id.support_messageTextView)

        init {
            // Login state is read only when the holder is created, so a later login or logout does
            // not show or hide an existing email field.
            if (User.isLoggedIn) {
                emailTextView.visibility = View.GONE
            }
            // Both hints come from Strings and are set even when the email field is hidden.
            emailTextView.hint = Strings.email
            messageTextView.hint = Strings.message
        }
    }
}
