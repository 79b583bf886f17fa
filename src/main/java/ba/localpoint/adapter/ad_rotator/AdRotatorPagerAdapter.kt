/*
 * Pages through the entries of an AdRotator's feed, one AdRotatorPageFragment per entry, all
 * sharing the rotator's settings.
 */
package ba.localpoint.adapter.ad_rotator

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ba.localpoint.model.ad_rotator.AdRotator
import ba.localpoint.view.ad_rotator.AdRotatorPageFragment
import java.util.Collections

class AdRotatorPagerAdapter(adRotator: AdRotator, fm: FragmentManager) : FragmentStatePagerAdapter(fm){
    init {
        // Shuffles the passed rotator's feed list in place, once per adapter instance. An
        // AdRotator assigned to the property later is not shuffled.
        Collections.shuffle(adRotator.feed)
    }

    var adRotator: AdRotator = adRotator

    override fun getItem(position: Int): Fragment {
        return AdRotatorPageFragment.newInstance(adRotator.feed[position], adRotator.settings)
    }

    override fun getCount(): Int {
        return adRotator.feed.size
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
        return POSITION_NONE
    }

}
