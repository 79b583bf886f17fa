/*
 * Binds a RecyclerView to a new IAPRecyclerViewAdapter with a vertical linear layout and forwards
 * the adapter's item-selection, refresh-login and refresh-subscribe callbacks to the lambdas the
 * caller passes. The view model keeps no state, so each call builds a fresh adapter and replaces
 * whichever adapter the RecyclerView had before.
 */
package ba.localpoint.view_model.iap

import android.app.Activity
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ba.localpoint.adapter.iap.IAPRecyclerViewAdapter
import ba.localpoint.model.iap.IAP
import ba.localpoint.view.iap.PresentIAPScreenType

class IAPViewModel: ViewModel() {

    fun setupRecyclerView(recyclerView: RecyclerView,
                          context: Context,
                          activity: Activity,
                          onAction: (IAP) -> Unit,
                          goToRefreshLogin: () -> Unit,
                          onRefreshSubscribeAction: () -> Unit,
                          presentType: PresentIAPScreenType) {

        val iapCRAdapter = IAPRecyclerViewAdapter(activity, presentType)
        val linearLayoutManager = LinearLayoutManager(context)
        iapCRAdapter.onAction = { selectedIAP ->
            onAction(selectedIAP)
        }

        iapCRAdapter.oRefreshLoginAction = {
            goToRefreshLogin()
        }

        // Assigned directly, while the two callbacks above are wrapped in forwarding lambdas that
        // have the same effect.
        iapCRAdapter.onRefreshSubscribeAction = onRefreshSubscribeAction

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = iapCRAdapter
    }
}
